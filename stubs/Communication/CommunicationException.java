// Stand-in for the Communication library's CommunicationException.
package Communication;

public class CommunicationException extends Exception {

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
