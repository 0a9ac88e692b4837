// Stand-in for the ATADevices library's ATAPassThroughDisk: a SCSI disk taking ATA commands (max address, SMART status, verify).
package ATADevices.SCSI;

import ATADevices.ATAChannel;

import Common.ATAResultWithData;
import Common.Result;

import atadevices.Enums.ATADeviceLocation;

public class ATAPassThroughDisk extends SCSIDisk {
	public ATAPassThroughDisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] deviceInfo) {
		super(channel, location, osDeviceId, deviceInfo);
	}

	/**
	 * This stub answers with the full 48-bit value, though the 28-bit ATA command can report at
	 * most a 28-bit address.
	 */
	public Result ReadNativeMaxAddress() {
		return ReadNativeMaxAddressExt();
	}

	public Result ReadNativeMaxAddressExt() {
		if (!__Channel.Powered()) {
			return new Result(false, "READ NATIVE MAX ADDRESS timed out", 0);
		}
		return new Result(true, "", __Channel.NativeMaxAddress());
	}

	public Result SetMaxAddress(long maxAddress, boolean isVolatile) {
		return SetMaxAddressExt(maxAddress, isVolatile);
	}

	/**
	 * This stub ignores isVolatile, though in ATA a non-volatile set keeps the new limit across
	 * power cycles.
	 */
	public Result SetMaxAddressExt(long maxAddress, boolean isVolatile) {
		if (!__Channel.Powered()) {
			return new Result(false, "SET MAX ADDRESS timed out", 0);
		}
		if (maxAddress > __Channel.NativeMaxAddress()) {
			return new Result(false, "SET MAX ADDRESS aborted: past the native max address " + __Channel.NativeMaxAddress(), 0);
		}
		__Channel.SetMaxAddress(maxAddress);
		return new Result(true, "", maxAddress);
	}

	public Result SmartStatus() {
		if (!__Channel.Powered()) {
			return new Result(false, "SMART RETURN STATUS timed out", 0);
		}
		long reallocated = __Channel.UnreadableCount();
		if (reallocated == 0) {
			return new Result(true, "", 0);
		}
		return new Result(false, "Threshold exceeded: Reallocated_Sector_Ct " + reallocated, reallocated);
	}

	public ATAResultWithData ReadVerifyLBA28(ATADeviceLocation location, long LBA, short count, int timeout) {
		return ReadVerify(location, LBA, count, timeout);
	}

	public ATAResultWithData ReadVerifyLBA48(ATADeviceLocation location, long LBA, short count, int timeout) {
		return ReadVerify(location, LBA, count, timeout);
	}
}
