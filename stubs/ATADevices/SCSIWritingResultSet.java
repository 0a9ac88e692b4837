// Stand-in for the ATADevices library's SCSIWritingResultSet: the target writes of a disk-to-disk copy.
package ATADevices;

import Common.SCSIResultWithData;

public class SCSIWritingResultSet {
	private final boolean __IsWritingNow;
	private final SCSIResultWithData[] __Results;

	public SCSIWritingResultSet(boolean isWritingNow, SCSIResultWithData[] results) {
		__IsWritingNow = isWritingNow;
		__Results = results;
	}

	public boolean IsWritingNow() {
		return __IsWritingNow;
	}

	public SCSIResultWithData[] Results() {
		return __Results;
	}
}
