// Stand-in for the ATADevices library's ATADevice: a device in a channel slot.
package ATADevices;

import Common.ATAResultWithData;

import atadevices.Enums.ATADeviceLocation;

public class ATADevice {
	protected final ATAChannel __Channel;
	protected final ATADeviceLocation __Location;
	protected final int __OSDeviceId;
	protected byte[] __IdentifyData;
	protected volatile boolean __Aborted;
	protected boolean __RegisteredInOS = true;

	public ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData) {
		__Channel = channel;
		__Location = location;
		__OSDeviceId = osDeviceId;
		__IdentifyData = identifyData;
	}

	public ATAChannel Channel() {
		return __Channel;
	}

	public ATADeviceLocation Location() {
		return __Location;
	}

	public int OSDeviceId() {
		return __OSDeviceId;
	}

	public byte[] IdentifyData() {
		return __IdentifyData;
	}

	public void UpdateIdentifyData(byte[] data) {
		__IdentifyData = data;
	}

	public void Stop() {
	}

	public void Uninstall() {
	}

	public void AbortCurrentOperation() {
		__Aborted = true;
	}

	public void CancelAbortCurrentOperation() {
		__Aborted = false;
	}

	public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
		throw new ATADeviceException("No disk in this slot: " + __Channel + " " + __Location);
	}

	public boolean IsRegisteredInOS() {
		return __RegisteredInOS;
	}

	public void RegisterInLinux() {
		__RegisteredInOS = true;
	}

	public void UnregisterFromLinux() {
		__RegisteredInOS = false;
	}

	public byte[] StopDiskToDiskCopying() {
		return new byte[0];
	}
}
