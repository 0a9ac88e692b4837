// Stand-in for the ATADevices library's IntermediateResult: one progress record of a hash job.
package ATADevices;

import Common.ATAStatus;
import Common.Enums.SCSIResult;

public class IntermediateResult {
	private final int __LbCount;
	private final SCSIResult __ScsiResult;
	private final ATAStatus __Status;
	private final byte __AdditionalInfo;

	public IntermediateResult(int lbCount, SCSIResult scsiResult, ATAStatus status, byte additionalInfo) {
		__LbCount = lbCount;
		__ScsiResult = scsiResult;
		__Status = status;
		__AdditionalInfo = additionalInfo;
	}

	public int GetLbCount() {
		return __LbCount;
	}

	public int GetScsiResultAsInt() {
		return __ScsiResult.ordinal();
	}

	public ATAStatus GetStatus() {
		return __Status;
	}

	public byte GetAdditionalInfo() {
		return __AdditionalInfo;
	}
}
