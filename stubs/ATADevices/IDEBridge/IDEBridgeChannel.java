// Stand-in for the ATADevices library's IDEBridgeChannel: a port behind an IDE bridge, backed by an image file.
package ATADevices.IDEBridge;

import ATADevices.ATAChannel;

public class IDEBridgeChannel extends ATAChannel {
	public IDEBridgeChannel(int port, String imagePath) {
		super(port, imagePath);
	}
}
