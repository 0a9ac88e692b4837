// Stand-in for the Communication library's TcpCommunicationException: a TCP channel could not be opened.
package Communication.Tcp;

import Communication.CommunicationException;

public class TcpCommunicationException extends CommunicationException {

	public TcpCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
