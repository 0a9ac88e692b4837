// Stand-in for the ATADevices library's HDDChannel: a hard-disk port, with hard reset and spin-down.
package ATADevices;

import atadevices.Enums.ATADeviceLocation;

public class HDDChannel extends ATAChannel {
	public HDDChannel(int port, String imagePath) {
		super(port, imagePath);
	}

	public void HardReset() {
		Reset(ATADeviceLocation.dlMaster);
	}

	public void SpinDown(ATADeviceLocation location, int timeoutMs) {
		Reset(location);
	}
}
