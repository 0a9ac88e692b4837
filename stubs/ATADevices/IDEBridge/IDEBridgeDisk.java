// Stand-in for the ATADevices library's IDEBridgeDisk: the disk behind an IDE bridge.
package ATADevices.IDEBridge;

import ATADevices.ATAChannel;
import ATADevices.ATADisk;

import atadevices.Enums.ATADeviceLocation;

public class IDEBridgeDisk extends ATADisk {
	public IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] deviceInfo) {
		super(channel, location, osDeviceId, deviceInfo);
	}
}
