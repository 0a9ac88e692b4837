// Stand-in for the Common library's CopyBufferAllocationException: no copy buffer could be had.
package Common;

public class CopyBufferAllocationException extends Exception {

	public CopyBufferAllocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
