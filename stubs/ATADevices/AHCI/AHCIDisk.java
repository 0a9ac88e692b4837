// Stand-in for the ATADevices library's AHCIDisk: the disk on a SATA (AHCI) port.
package ATADevices.AHCI;

import ATADevices.ATAChannel;
import ATADevices.SCSI.ATAPassThroughDisk;

import atadevices.Enums.ATADeviceLocation;

public class AHCIDisk extends ATAPassThroughDisk {
	public AHCIDisk(ATAChannel channel, String devicePath, int osDeviceId) {
		super(channel, ATADeviceLocation.dlMaster, osDeviceId, channel.IdentifyData());
	}

	public void SetDeviceInfo(byte[] info) {
		UpdateIdentifyData(info);
	}
}
