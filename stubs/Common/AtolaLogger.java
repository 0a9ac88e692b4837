// Stand-in for the Common library's logger: one line per call to standard error, with its level.
package Common;

public class AtolaLogger {

	private static void WriteLine(String level, String message) {
		System.err.println(level + ": " + message);
	}

	public static void Write(Throwable t) {
		WriteLine("ERROR", t.toString());
	}

	public static void WriteCritical(String message) {
		WriteLine("CRITICAL", message);
	}

	public static void WriteCritical(Throwable t) {
		WriteLine("CRITICAL", t.toString());
	}

	public static void WriteError(String message) {
		WriteLine("ERROR", message);
	}

	public static void WriteError(Throwable t) {
		WriteLine("ERROR", t.toString());
	}

	public static void WriteInfo(String message) {
		WriteLine("INFO", message);
	}

	public static void WriteWarning(String message) {
		WriteLine("WARNING", message);
	}

	public static void WriteWarning(Throwable t) {
		WriteLine("WARNING", t.getMessage());
	}
}
