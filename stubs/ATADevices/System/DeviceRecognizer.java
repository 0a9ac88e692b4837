// Stand-in for the ATADevices library's DeviceRecognizer: finds one SATA controller whose drives are the image files of unit.disks.
package ATADevices.System;

import ATADevices.AHCI.AHCIChannel;
import ATADevices.AHCI.AHCIDisk;
import ATADevices.ATAChannel;
import ATADevices.ATAController;
import ATADevices.ATAUnknownDevice;

import Common.AtolaLogger;

import atadevices.Enums.ATADeviceLocation;

import java.io.File;
import java.util.ArrayList;

/**
 * unit.disks: comma-separated image paths, one per SATA port, at least two. unit.unreadable
 * (optional): comma-separated port:firstLBA-lastLBA ranges that fail every read and verify.
 */
public class DeviceRecognizer implements IRecognizer {
	private final IRecognizer __Recognizer;

	public DeviceRecognizer() {
		__Recognizer = null;
	}

	public DeviceRecognizer(IRecognizer recognizer) {
		__Recognizer = recognizer;
	}

	public static boolean IsForensicUnit() {
		return true;
	}

	public ATAController[] Find() {
		if (__Recognizer != null) {
			return __Recognizer.Find();
		}

		String disks = System.getProperty("unit.disks", "").trim();
		String[] paths = disks.isEmpty() ? new String[0] : disks.split(",");
		if (paths.length < 2) {
			throw new IllegalStateException("unit.disks must name at least two image files");
		}

		ArrayList<ATAChannel> channels = new ArrayList<>();
		for (int port = 0; port < paths.length; port++) {
			String path = paths[port].trim();
			if (!new File(path).isFile()) {
				throw new IllegalStateException("unit.disks: image file not found: " + path);
			}
			channels.add(new AHCIChannel(port, path));
		}

		for (String entry : System.getProperty("unit.unreadable", "").split(",")) {
			if (!entry.isBlank()) {
				String[] parts = entry.trim().split("[:-]");
				channels.get(Integer.parseInt(parts[0])).AddUnreadable(Long.parseLong(parts[1]), Long.parseLong(parts[2]));
			}
		}

		for (ATAChannel channel : channels) {
			channel.SetMasterDevice(new AHCIDisk(channel, "", channel.Port()));
			channel.SetSlaveDevice(new ATAUnknownDevice(channel, ATADeviceLocation.dlSlave, -1));
			AtolaLogger.WriteInfo("Drive found: " + channel + ", " + channel.SectorCount() + " sectors");
		}

		return new ATAController[] { new ATAController("Image SATA controller", channels) };
	}
}
