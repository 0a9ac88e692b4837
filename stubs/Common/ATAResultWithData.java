// Stand-in for the Common library's ATAResultWithData: an ATA command's result, LBA, time and data.
package Common;

import Common.Enums.ATAResult;

public class ATAResultWithData {

	private final ATAResult __Result;
	private final long __Time;
	private final byte[] __Data;
	private long __LBA;

	public ATAResultWithData(ATAResult result, long time) {
		this(result, time, new byte[0]);
	}

	public ATAResultWithData(ATAResult result, long time, byte[] data) {
		__Result = result;
		__Time = time;
		__Data = data;
	}

	public ATAResult Result() {
		return __Result;
	}

	public long LBA() {
		return __LBA;
	}

	public void SetLBA(long LBA) {
		__LBA = LBA;
	}

	public long Time() {
		return __Time;
	}

	public byte[] Data() {
		return __Data;
	}
}
