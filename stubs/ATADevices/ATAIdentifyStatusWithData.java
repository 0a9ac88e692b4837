// Stand-in for the ATADevices library's ATAIdentifyStatusWithData: an identify outcome with its identify data.
package ATADevices;

import ATADevices.Enums.ATAIdentifyStatus;

public class ATAIdentifyStatusWithData {
	private final ATAIdentifyStatus __Status;
	private final byte[] __DeviceInfo;

	public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo) {
		__Status = status;
		__DeviceInfo = deviceInfo;
	}

	public ATAIdentifyStatus Status() {
		return __Status;
	}

	public byte[] DeviceInfo() {
		return __DeviceInfo;
	}
}
