// Stand-in for the ATADevices library's SCSIDisk: a disk reached through SCSI commands (SMART report, TRIM).
package ATADevices.SCSI;

import ATADevices.ATAChannel;
import ATADevices.ATADisk;

import Common.Block;
import Common.Result;

import atadevices.Enums.ATADeviceLocation;

public class SCSIDisk extends ATADisk {
	public SCSIDisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] deviceInfo) {
		super(channel, location, osDeviceId, deviceInfo);
	}

	public SCSIDisk(ATADisk disk) {
		this(disk.Channel(), disk.Location(), disk.OSDeviceId(), disk.IdentifyData());
	}

	/**
	 * A short attribute report; the reallocated-sector count is the count of unreadable sectors.
	 */
	public Result ReadSmart() {
		if (!__Channel.Powered()) {
			return new Result(false, "SMART READ DATA timed out", 0);
		}
		long reallocated = __Channel.UnreadableCount();
		return new Result(true, "ID# ATTRIBUTE_NAME RAW_VALUE\n  5 Reallocated_Sector_Ct " + reallocated + "\n", reallocated);
	}

	public Result Trim(Block block) {
		if (!__Channel.Powered()) {
			return new Result(false, "TRIM timed out", 0);
		}
		byte[] zeros = new byte[4096 * ATAChannel.SECTOR_SIZE];
		for (long LBA = block.LBA(); LBA < block.LBA() + block.LBCount(); LBA += 4096) {
			int count = (int) Math.min(4096, block.LBA() + block.LBCount() - LBA);
			if (__Channel.Transfer(true, LBA, count, ATAChannel.SECTOR_SIZE, zeros) >= 0) {
				return new Result(false, "TRIM failed at LBA " + LBA, LBA);
			}
		}
		return new Result(true, "", block.LBCount());
	}
}
