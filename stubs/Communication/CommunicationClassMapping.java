// Stand-in for the Communication library's CommunicationClassMapping: the names classes go under on the wire.
package Communication;

import java.util.concurrent.ConcurrentHashMap;

public class CommunicationClassMapping {

	private static final ConcurrentHashMap<String, String> __JavaToRemote = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, String> __RemoteToJava = new ConcurrentHashMap<>();

	public static void Map(String javaName, String remoteName) throws CommunicationException {
		try {
			Class.forName(javaName);
		} catch (ClassNotFoundException e) {
			throw new CommunicationException("No class " + javaName, e);
		}
		__JavaToRemote.put(javaName, remoteName);
		__RemoteToJava.put(remoteName, javaName);
	}

	/**
	 * The Java name itself when it is not mapped.
	 */
	public static String RemoteName(String javaName) {
		return __JavaToRemote.getOrDefault(javaName, javaName);
	}

	public static String JavaName(String remoteName) {
		return __RemoteToJava.getOrDefault(remoteName, remoteName);
	}
}
