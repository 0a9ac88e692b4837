// Stand-in for the ATADevices library's AHCIChannel: a SATA (AHCI) port backed by an image file.
package ATADevices.AHCI;

import ATADevices.HDDChannel;

public class AHCIChannel extends HDDChannel {
	public AHCIChannel(int port, String imagePath) {
		super(port, imagePath);
	}
}
