// Stand-in for the ATADevices library's ATAUnknownDevice: a slot without a usable disk.
package ATADevices;

import atadevices.Enums.ATADeviceLocation;

public class ATAUnknownDevice extends ATADevice {
	public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId) {
		super(channel, location, osDeviceId, new byte[0]);
	}
}
