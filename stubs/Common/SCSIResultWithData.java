// Stand-in for the Common library's SCSIResultWithData: a read or write result with its values.
package Common;

import Common.Enums.SCSIResult;

public class SCSIResultWithData {

	private final SCSIResult __SCSIResult;
	private final int __BytesProcessed;
	private long __LongResult;
	private int __IntegerSubresult;

	public SCSIResultWithData(SCSIResult result, int bytesProcessed) {
		__SCSIResult = result;
		__BytesProcessed = bytesProcessed;
	}

	/**
	 * A command that failed with an exception is reported as an error.
	 */
	public SCSIResultWithData(Exception e) {
		this(SCSIResult.scsiError, 0);
	}

	public SCSIResult SCSIResult() {
		return __SCSIResult;
	}

	public int BytesProcessed() {
		return __BytesProcessed;
	}

	public long LongResult() {
		return __LongResult;
	}

	public void SetLongResult(long value) {
		__LongResult = value;
	}

	public int IntegerSubresult() {
		return __IntegerSubresult;
	}

	public void SetIntegerSubresult(int value) {
		__IntegerSubresult = value;
	}

	/**
	 * DRDY|DSC after success, with ERR set otherwise.
	 */
	public byte StatusRegister() {
		return (byte) (__SCSIResult == SCSIResult.scsiOk ? 0x50 : 0x51);
	}

	/**
	 * UNC for an unreadable sector, ABRT for any other failure.
	 */
	public byte ErrorRegister() {
		if (__SCSIResult == SCSIResult.scsiOk) {
			return 0;
		}
		return (byte) (__SCSIResult == SCSIResult.scsiError ? 0x40 : 0x04);
	}
}
