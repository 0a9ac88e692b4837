// Stand-in for the Common library's ATAStatus: the status and error registers of a drive.
package Common;

public class ATAStatus {

	private static final byte BSY = (byte) 0x80;
	private static final byte DRDY = 0x40;

	private final byte __Status;
	private final byte __Error;

	public ATAStatus(byte status, byte error) {
		__Status = status;
		__Error = error;
	}

	public byte StatusByte() {
		return __Status;
	}

	public byte ErrorByte() {
		return __Error;
	}

	public boolean IsReady() {
		return (__Status & BSY) == 0 && (__Status & DRDY) != 0;
	}
}
