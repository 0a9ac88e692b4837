/*
 * Routes device-level requests to the disks and channels found at startup, keeping a separate
 * current device for each calling thread. Most public methods check their arguments, resolve that
 * thread's device or its channel, and forward the call. Long-running scans, comparisons, hashing,
 * queued writes and fill/erase jobs go to the UnitCore singleton. Fill and erase share one 2 MiB
 * pattern buffer and a per-device record of where the last LBA-number fill ended, so consecutive
 * calls can update only the sector numbers. Copy-mode reads also push each block to the target
 * disks, and block comparison reads the target from the SATA controller's second channel.
 */
package MeltaNix;

import ATADevices.AHCI.AHCIChannel;
import ATADevices.AHCI.AHCIDisk;
import ATADevices.ATAChannel;
import ATADevices.ATAController;
import ATADevices.ATADevice;
import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.ATAIdentifyStatusWithData;
import ATADevices.ATARegisters;
import ATADevices.ATAUnknownDevice;
import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.CompareMethod;
import ATADevices.Enums.DataDirection;
import ATADevices.Enums.IDERegister;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.MediaScanType;
import ATADevices.Enums.ReadingState;
import ATADevices.HDDChannel;
import ATADevices.IATAChannel;
import ATADevices.IDEBridge.IDEBridgeChannel;
import ATADevices.IDEBridge.IDEBridgeDisk;
import ATADevices.ISCSI;
import ATADevices.PatternBuffer;
import ATADevices.SCSI.ATAPassThroughDisk;
import ATADevices.SCSI.SCSIDisk;
import ATADevices.SCSIWritingResultSet;
import ATADevices.System.DeviceRecognizer;
import ATADevices.System.IRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockComparisonResult;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferComparer;
import Common.CopyBufferWithoutResultComparer;
import Common.Enums.ATAResult;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.IVarLogMessagesParser;
import Common.Native;
import Common.Result;
import Common.SCSIResultWithData;

import Communication.BinaryDataFormatter;
import Communication.IBlockReceivedListener;

import Hashing.HashType;

import atadevices.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Implements the channel interface by forwarding each call to the channel of the calling thread's
 * current device, and the log-parser interface through Parse.
 */
public class DrivesMediator implements IATAChannel, IVarLogMessagesParser {

	/**
	 * 0x200000 bytes is 2,097,152, which holds exactly 4096 sectors of 512 bytes, the sector count
	 * the pattern fills below write into it.
	 */
	private static final int FILL_OR_ERASE_BUFFER_SIZE = 0x200000;

	protected DeviceRecognizer __DeviceRecognizer;
	protected ATAController[] __Controllers;
	protected ATAController __SATAController;
	/**
	 * Keyed by thread, so each caller has its own current device; a thread with no entry gets null
	 * from CurrentDevice, and most methods then throw. It is wrapped as synchronized so that puts
	 * and gets from different threads are serialized.
	 */
	protected Map<Thread, ATADevice> __ThreadToCurrentDeviceMap;
	/**
	 * For comparing using source and target blocks.
	 */
	protected CopyBufferComparer __BlockComparer;
	/**
	 * For comparing read blocks with the fill/erase pattern buffer.
	 */
	protected CopyBufferWithoutResultComparer __BlockComparerWithoutResult;
	protected BinaryDataFormatter __Formatter;

	/**
	 * Reused across fill, erase and pattern-compare calls; its FillType and Pattern record what it
	 * holds now, so an unchanged pattern is not rebuilt.
	 */
	private PatternBuffer __FillOrEraseBuffer;
	/**
	 * Per device, the LBA just past the last sector whose number an LBA-number fill wrote; it
	 * decides whether the next fill continues that run.
	 */
	private Hashtable<ATADevice, Long> __DiskToLastErasedLBA;

	/**
	 * Runs detection and makes the first device found current for the constructing thread. It then
	 * requires a SATA controller with more than one channel, because TargetDisk reads channel 1;
	 * either failure is logged as critical and throws.
	 */
	public DrivesMediator() {
		__DeviceRecognizer = new DeviceRecognizer();
		__Controllers = __DeviceRecognizer.Find();
		__ThreadToCurrentDeviceMap = Collections.synchronizedMap(new HashMap<>());
		SetFirstDeviceAsCurrent();
		__SATAController = GetSATAController();

		if (__SATAController == null) {
			AtolaLogger.WriteCritical("SATA Controller is not found.");
			throw new UnsupportedOperationException("DrivesMediator(): __SATAController == null");
		} else if (__SATAController.Channels().size() <= 1) {
			AtolaLogger.WriteCritical("SATA Controller has no channels.");
			throw new UnsupportedOperationException("DrivesMediator(): __SATAController.Channels().size() < 1");
		}

		__BlockComparer = new CopyBufferComparer();
		__BlockComparerWithoutResult = new CopyBufferWithoutResultComparer();

		__FillOrEraseBuffer = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE);
		__Formatter = new BinaryDataFormatter();

		__DiskToLastErasedLBA = new Hashtable<>();
	}

	/**
	 * Wraps the supplied recognizer and runs detection; unlike the public constructor, it selects
	 * no current device, checks for no SATA controller and creates no buffers or comparers.
	 */
	protected DrivesMediator(IRecognizer recognizer) {
		if (recognizer == null) {
			throw new IllegalArgumentException("recognizer");
		}
		__DeviceRecognizer = new DeviceRecognizer(recognizer);
		__Controllers = __DeviceRecognizer.Find();
	}

	/**
	 * Builds the disk object that matches the channel type for a freshly identified drive,
	 * stopping the old device before it is replaced. An AHCIDisk already in the slot is kept and
	 * only gets the new identify data, so its state survives. Any other channel type throws.
	 */
	private ATADisk CreateDetectedDisk(ATAChannel channel, ATADeviceLocation location, ATADevice oldDevice, ATAIdentifyStatusWithData result) {
		ATADisk disk;
		if (channel instanceof IDEBridgeChannel) {
			oldDevice.Stop();
			disk = new IDEBridgeDisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
		} else if (channel instanceof AHCIChannel) {
			AHCIDisk ahciDisk;
			if (oldDevice instanceof AHCIDisk) {
				ahciDisk = (AHCIDisk) oldDevice;
			} else {
				oldDevice.Stop();
				ahciDisk = new AHCIDisk(channel, "", oldDevice.OSDeviceId());
			}
			disk = ahciDisk;
			ahciDisk.SetDeviceInfo(result.DeviceInfo());
		} else if (channel instanceof HDDChannel) {
			oldDevice.Stop();
			disk = new ATADisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
		} else {
			throw new UnsupportedOperationException("CreateDetectedDisk is not supported for channel - " + channel.toString());
		}
		return disk;
	}

	/**
	 * On a forensic unit the current device must already be a SCSIDisk. Elsewhere, an
	 * OS-registered ATADisk that is not a SCSIDisk is wrapped in a new SCSIDisk. Every other case,
	 * including a SCSIDisk on a non-forensic unit, throws.
	 */
	private SCSIDisk GetSCSIDisk() throws IllegalArgumentException {
		ATADisk ataDisk = (ATADisk) CurrentDevice();
		SCSIDisk disk = null;

		if (DeviceRecognizer.IsForensicUnit()) {
			disk = (SCSIDisk) CurrentDevice();
		} else if (ataDisk != null && ataDisk.IsRegisteredInOS() && !(ataDisk instanceof SCSIDisk)) {
			disk = new SCSIDisk(ataDisk);
		}

		if (disk == null) {
			throw new IllegalArgumentException("SCSIDisk is not identified");
		}

		return disk;
	}

	private ATADisk SourceDisk() {
		ATADisk result = CurrentDisk();
		if (result == null) {
			throw new IllegalArgumentException("Source device is not identified");
		}
		return result;
	}

	private ATADisk TargetDisk() {
		// The target is always slot 0 of channel 1 on the SATA controller; the constructor's
		// channel-count check guarantees that channel exists, and a device that is not an ATADisk
		// fails the cast.
		ATADisk result = (ATADisk) __SATAController.Channels().get(1).Devices()[0];
		if (result == null) {
			throw new IllegalArgumentException("Target device is not identified");
		}
		return result;
	}

	/**
	 * An empty pattern means fresh random bytes on every call, bytesPerLB * LBCount of them, e.g.
	 * 512 * 8 = 4096. A fixed pattern is rebuilt, for all 4096 sectors, only when the fill type or
	 * pattern changes.
	 */
	private void FillPatternBufferForDoD(FillType fillType, String pattern, int LBCount, int bytesPerLB) {
		if (pattern.isEmpty()) {
			__FillOrEraseBuffer.SetPatternType(fillType, pattern);
			Native.FillRandomly(__FillOrEraseBuffer.Buffer().ByteBuffer(), bytesPerLB * LBCount);
		} else {
			if (!fillType.equals(__FillOrEraseBuffer.FillType()) || !pattern.equals(__FillOrEraseBuffer.Pattern())) {
				__FillOrEraseBuffer.SetPatternType(fillType, pattern);
				Helper.FillByteDataWithPattern(__FillOrEraseBuffer.Buffer().ByteBuffer(), pattern, 4096L, bytesPerLB);
			}
		}
	}

	/**
	 * Walks every device of every channel on every controller and returns the channel of the first
	 * device whose OS id matches, or null when none does.
	 */
	private ATAChannel FindChannelByDeviceId(int deviceId) {
		for (final ATAController controller : __Controllers) {
			for (final ATAChannel channel : controller.Channels()) {
				for (final ATADevice device : channel.Devices()) {
					if (device.OSDeviceId() == deviceId) {
						return device.Channel();
					}
				}
			}
		}
		return null;
	}

	protected ATAChannel Channel() {
		if (CurrentDevice() == null) {
			return null;
		}
		return CurrentDevice().Channel();
	}

	/**
	 * Example: an LBA-number fill of 1000..1007 stored 1008, so a call at 1008 or 2000 continues
	 * the session, while a call at 500, or the first call for a device, starts a new one.
	 */
	private boolean IsNewEraseSession(long LBA, int LBCount) {
		Long lastLBA = __DiskToLastErasedLBA.get(CurrentDevice());
		return ((lastLBA == null) || (LBA < lastLBA));
	}

	/**
	 * Returns the first controller that has more than one channel and "SATA" in its friendly name,
	 * or null.
	 */
	protected ATAController GetSATAController() {
		for (final ATAController controller : __Controllers) {
			if (controller.Channels().size() > 1 && controller.FriendlyName().contains("SATA")) {
				return controller;
			}
		}

		return null;
	}

	/**
	 * Writes each LBA's decimal digits at the start of its sector, at offset bytesPerLB * i, and
	 * leaves the rest of each sector unchanged; e.g. LBA 7 with 512 puts "7" at 0 and "8" at 512.
	 * getBytes keeps the low 8 bits of each char, one byte per ASCII digit. LBA + LBCount is then
	 * recorded as the session end.
	 */
	protected void FillByteDataWithLBANumber(byte[] byteData, long LBA, int LBCount, int bytesPerLB) {
		for (int sectorNumber = 0, i = 0; i < LBCount; ++i, ++sectorNumber) {
			sectorNumber = bytesPerLB * i;

			Long currentLBA = new Long(LBA + i);
			String stringLBA = currentLBA.toString();
			stringLBA.getBytes(0, stringLBA.length(), byteData, sectorNumber);
		}

		__DiskToLastErasedLBA.put(CurrentDevice(), (LBA + LBCount));
	}

	/**
	 * Puts a full 512-byte block for each sector at i * 512. The scratch array is reused, but the
	 * LBA only rises, so the digit count never shrinks and each sector is its digits followed by
	 * zeros.
	 */
	protected final void FillByteBufferWithLBANumber(ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB) {
		
		byte[] byteData = new byte[512];
				
		for (int sectorNumber = 0, i = 0; i < LBCount; ++i, ++sectorNumber) {
			sectorNumber = bytesPerLB * i;

			Long currentLBA = new Long(LBA + i);
			String stringLBA = currentLBA.toString();
			stringLBA.getBytes(0, stringLBA.length(), byteData, 0);

			byteBuffer.position(i * 512);
			byteBuffer.put(byteData);
		}

		__DiskToLastErasedLBA.put(CurrentDevice(), (LBA + LBCount));
	}

	/**
	 * Incremental variant, used only when a fill continues the previous session. Each sector's
	 * digits are refreshed, and the rest of the 512-byte sector keeps the zeros of the full fill.
	 * Only the last digit is bumped, unless it is the first sector or the number ends in 0.
	 * Example: LBA 98, count 4 writes "98" in full, "99" by incrementing '8', "100" in full (ends
	 * in 0, so a carry is rebuilt), then "101" by incrementing.
	 */
	private final void FillByteBufferWithLBANumberOnly(ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB) {
		// Sized to the digit count of LBA + LBCount, which is at least that of any LBA written;
		// e.g. LBA 98 with count 4 gives 102, so 3 bytes.
		final int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
		final byte[] byteData = new byte[maxBytesCount];

		for (int i = 0; i < LBCount; ++i) {

			// Only the last digit changes unless it wraps to zero
			byte lastByte = (byte) (LBA % 10);
			if (i == 0 || lastByte == 0) {
				Helper.ConvertLongToStringBytes(LBA, byteData);

			} else {
				// The last-digit index comes from the current LBA's own digit count; e.g. LBA 99
				// has 2 digits, so byteData[1] goes from '8' to '9'.
				final int bytesCount = Helper.CalculateNumberCount(LBA);
				++byteData[bytesCount - 1];
			}

			// Only maxBytesCount bytes are written per sector; the rest of the sector keeps its
			// earlier contents.
			byteBuffer.position(i * 512);
			byteBuffer.put(byteData, 0, byteData.length);

			++LBA;
		}

		// LBA has been advanced past the last written sector, so this stores the same end value
		// that the other variants store as LBA + LBCount.
		__DiskToLastErasedLBA.put(CurrentDevice(), LBA);
	}

	/**
	 * Uses the same 512-byte layout as the ByteBuffer variant, but builds the sectors in the
	 * pattern buffer's byte array; CopyByteDataToByteBuffer then moves them into the ByteBuffer
	 * that writes use.
	 */
	protected final void FillByteBufferWithLBANumber(PatternBuffer patternBuffer, long LBA, int LBCount, int bytesPerLB) {
		byte[] byteData = new byte[512];
				
		for (int sectorNumber = 0, i = 0; i < LBCount; ++i, ++sectorNumber) {
			sectorNumber = bytesPerLB * i;

			Long currentLBA = new Long(LBA + i);
			String stringLBA = currentLBA.toString();
			stringLBA.getBytes(0, stringLBA.length(), byteData, 0);

			System.arraycopy(byteData, 0, patternBuffer.Buffer().ByteData(), i * 512, byteData.length);
		}

		patternBuffer.CopyByteDataToByteBuffer();

		__DiskToLastErasedLBA.put(CurrentDevice(), (LBA + LBCount));
	}

	/**
	 * Rebuilds every sector's number in full, copying maxBytesCount bytes to i * bytesPerLB, then
	 * pushes the byte array into the ByteBuffer.
	 */
	private final void FillByteBufferWithLBANumberOnly(PatternBuffer patternBuffer, long LBA, int LBCount, int bytesPerLB) {
		final int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
		final byte[] byteData = new byte[maxBytesCount];
		final byte[] targetByteArray = patternBuffer.Buffer().ByteData();

		for (int i = 0; i < LBCount; ++i) {

			Helper.ConvertLongToStringBytes(LBA, byteData);

			System.arraycopy(byteData, 0, targetByteArray, i * bytesPerLB, maxBytesCount);

			++LBA;
		}

		patternBuffer.CopyByteDataToByteBuffer();

		__DiskToLastErasedLBA.put(CurrentDevice(), LBA);
	}

	private void SetCurrentDevice(ATADevice device) {
		// Affects only the calling thread; other threads keep their own selection.
		__ThreadToCurrentDeviceMap.put(Thread.currentThread(), device);
	}

	/**
	 * Selects the master device of the first channel of the first controller as current.
	 */
	protected final void SetFirstDeviceAsCurrent() {
		// With no controllers, a first controller without channels, or no master device, no
		// current device is set.
		if (__Controllers.length > 0 && __Controllers[0].Channels().size() > 0) {
			ATAChannel firstChannel = __Controllers[0].Channels().get(0);
			ATADevice device = firstChannel.MasterDevice();
			if (device != null) {
				SetCurrentDevice(device);
			}
		}
	}

	/**
	 * Acts only in disk-to-disk copy mode; otherwise, and after a loop with no target powered off,
	 * it returns the read result with 0.
	 */
	protected SCSIResultWithData WriteSectorsToTargetDisksIfNeeded(SCSIResult readingResult, ATADisk disk, long LBA, int LBCount, int bytesPerLB, boolean writeSectorsIfReadError) throws ATADeviceException {

		if (disk.IsInDiskToDiskCopyMode()) {
			ATADisk[] targetDisks;
			try {
				targetDisks = disk.GetTargetDisks(disk.ImagingTargetMask());
			} catch (ClassCastException e) {
				// A ClassCastException while resolving the target mask is logged and returned as
				// the result, and no target is touched.
				AtolaLogger.WriteError(e);
				return new SCSIResultWithData(e);
			}

			for (ATADisk targetDisk : targetDisks) {
				if (readingResult.equals(SCSIResult.scsiOk) || writeSectorsIfReadError) {
					// An empty array is passed, so no sector data is supplied here; a failed read
					// is still written when writeSectorsIfReadError is set.
					SCSIResultWithData writingResult = targetDisk.WriteSectors(new byte[0], LBA, LBCount, bytesPerLB);
					// A powered-off target ends the loop at once, so later targets are neither
					// written nor cleared.
					if (writingResult.SCSIResult() == SCSIResult.targetPowerOff) {
						return writingResult;
					}
				} else {
					// When the read failed and errors are not written, the block is dropped from
					// the target's pending sectors.
					targetDisk.RemoveBlockFromSectorsToWrite(LBA, LBCount);
				}
			}
		}

		return new SCSIResultWithData(readingResult, 0);
	}

	protected void SetIdentifiedDeviceIfNew(ATADeviceLocation location, ATAChannel channel, ATAIdentifyStatusWithData result) throws UnsupportedOperationException {
		ATADevice oldDevice = location.equals(ATADeviceLocation.dlMaster) ? channel.MasterDevice() : channel.SlaveDevice();
		// An unchanged drive returns early; only differing identify data can lead to a new device
		// object.
		if (Arrays.equals(oldDevice.IdentifyData(), result.DeviceInfo())) {
			return;
		}

		ATADevice newDevice = null;
		switch (result.Status()) {
			case idsDiskDetected:
				newDevice = CreateDetectedDisk(channel, location, oldDevice, result);
				ATADisk newDisk = (ATADisk) newDevice;
				newDisk.SetControllers(__Controllers);
				if (oldDevice instanceof ATADisk) {
					ATADisk oldDisk = (ATADisk) oldDevice;
					// An old disk still in copy mode is reset to Standard mode, target mask 0x01,
					// pattern "00", no checksum and MD5 before it is replaced.
					if (oldDisk.IsInDiskToDiskCopyMode()) {
						oldDisk.InitializeImagingParameters(EnumSet.of(ATADiskMode.Standard), (byte) 0x01, "00", false, HashType.htMD5);
					}
				}

				String diskPortString = "Source";
				// The log label depends on whether the channel counts the new device's location as
				// a target.
				if (channel.IsTarget(newDevice.Location())) {
					diskPortString = "Target";
				}

				AtolaLogger.WriteInfo(diskPortString + " disk identified: " + newDisk.ToModelString());

				break;
			case idsCDROMDetected:
				newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());

				Throwable t = new Throwable("ATAUnknownDevice was set");
				AtolaLogger.WriteWarning(t);

				break;
			// A timeout or abort leaves the slot as it is: newDevice stays null and the method
			// returns below.
			case idsTimeoutOrAbort:
				break;
			case idsNotDetected:
				// The exact class is compared, so subclasses such as AHCIDisk do not trigger the
				// warning.
				if (ATADisk.class.equals(oldDevice.getClass())) {
					t = new Throwable("ATAUnknownDevice set after ATADisk.");
					AtolaLogger.WriteWarning(t);
				}

				oldDevice.Stop();
				newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
				break;
			default:
				AtolaLogger.WriteCritical("Unsupported value  of ATAIdentifyStatus: " + result.Status().toString());
				throw new UnsupportedOperationException(result.Status().toString());
		}

		if (newDevice == null) {
			return;
		}

		// Equal identify data only refreshes the old object. Otherwise the new object takes the
		// master or slave slot, and the old one is uninstalled.
		if (Arrays.equals(oldDevice.IdentifyData(), newDevice.IdentifyData())) {
			oldDevice.UpdateIdentifyData(newDevice.IdentifyData());
		} else {
			if (location.equals(ATADeviceLocation.dlMaster)) {
				channel.SetMasterDevice(newDevice);
			} else {
				channel.SetSlaveDevice(newDevice);
			}

			oldDevice.Uninstall();
		}
	}

	// Public methods

	public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex) {
		// A controller index out of range fails on the array access. Channel and device indexes
		// above their sizes raise IllegalArgumentException, while negative byte values pass those
		// checks and fail in the lookups.
		ArrayList<ATAChannel> channels = __Controllers[controllerIndex].Channels();
		if (channelIndex >= channels.size()) {
			throw new IllegalArgumentException("Wrong selection of channel: " + "Channel=" + channelIndex);
		}

		ATAChannel selectedChannel = channels.get(channelIndex);
		if (deviceIndex >= selectedChannel.Devices().length) {
			throw new IllegalArgumentException("Wrong selection of device: "  + " Device=" + deviceIndex);
		}

		SetCurrentDevice(selectedChannel.Devices()[deviceIndex]);
	}

	public ATAController[] GetControllers() {
		return __Controllers;
	}

	public void AbortOperation() {
		// Abort and cancel act only on the calling thread's current device.
		CurrentDevice().AbortCurrentOperation();
	}

	public void CancelAbortOperation() {
		CurrentDevice().CancelAbortCurrentOperation();
	}

	/**
	 * Like the register-level wrappers down to WriteW, this validates its arguments, resolves the
	 * channel of the thread's current device and forwards. With no current device, Channel()
	 * returns null and the call throws.
	 */
	public final ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		return channel.GetStatusForMonitor(location);
	}

	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		ATAIdentifyStatusWithData result = channel.IdentifyDevice(location, timeout);
		// Identification may replace the device object in the channel slot; the raw identify
		// result is returned either way.
		SetIdentifiedDeviceIfNew(location, channel, result);
		return result;
	}

	public final ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize) {
		if (direction == null) {
			throw new IllegalArgumentException("direction");
		}

		// Only outgoing transfers need a data array; incoming or no-data commands may pass null.
		if (direction.equals(DataDirection.ddOut)) {
			if (byteData == null) {
				throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
			}
		}

		if (regs == null) {
			throw new IllegalArgumentException("regs");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		return channel.ProcessATACommand(regs, byteData, direction, rdyTimeout, transferSize);
	}

	public final byte ReadB(IDERegister reg) {
		if (reg == null) {
			throw new IllegalArgumentException("reg");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		return channel.ReadB(reg);
	}

	public final ATAResultWithData ReadSectorDirect() {
		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		return channel.ReadSectorDirect();
	}

	public final ATAStatus ReadStatus(ATADeviceLocation location) {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		return channel.ReadStatus(location);
	}

	public final ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		return channel.ReadStatusImmediate(location);
	}

	public final short ReadW(IDERegister reg, ATADeviceLocation location) {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		if (reg == null) {
			throw new IllegalArgumentException("reg");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		short result = channel.ReadW(reg, location);

		return result;
	}

	public final void Reset(ATADeviceLocation location) {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		channel.Reset(location);
	}

	public final void WriteB(IDERegister reg, byte value) {
		if (reg == null) {
			throw new IllegalArgumentException("reg");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		channel.WriteB(reg, value);

	}

	public final int WriteSectorDirect(byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		ATAChannel channel = Channel();

		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		return channel.WriteSectorDirect(data);
	}

	public final void WriteW(IDERegister reg, short value) {
		if (reg == null) {
			throw new IllegalArgumentException("reg");
		}

		ATAChannel channel = Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		channel.WriteW(reg, value);
	}

	public final byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control) throws ATADeviceException {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		// The cast comes before the null check, so a missing device reaches the check, but a
		// device that does not implement ISCSI throws ClassCastException.
		ISCSI scsi = (ISCSI) CurrentDevice();
		if (scsi == null) {
			throw new IllegalArgumentException("Current device is not identified");
		}

		return scsi.Inquiry(LUN, location, pageCode, allocationLength, control);
	}

	public final SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA) throws ATADeviceException {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		ISCSI scsi = (ISCSI) CurrentDevice();
		if (scsi == null) {
			throw new IllegalArgumentException("Current device is not identified");
		}

		SCSIResultWithData result = scsi.ReadCapacity(LUN, location, control, LBA);

		return result;
	}
	
	public void CalculateChecksumAfterNextReadError(boolean value) {
		// Intentionally does nothing
	}

	public final CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
		if (mode == null) {
			throw new IllegalArgumentException("mode");
		}
		
		ATADisk disk = CurrentDisk();
		CopyBuffer result = disk.ReadSectorsIgnoringDiskMode(LBA, LBCount, mode, timeOut);
		
		// A null result from the disk is replaced by scsiOk with 0, so callers always get a
		// result; CurrentDisk throws when no device is selected.
		if (result.Result() == null) {
			return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiOk, 0));
		} else {
			return result;
		}
	}

	/**
	 * Reads the block and maps a missing result to Postponed, returning aborted reads unchanged.
	 * Otherwise the block is mirrored to the copy targets, and a power-off on either side replaces
	 * the read result.
	 */
	public final CopyBuffer ReadSectorsTimeout(ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeOut, boolean runRecoveryIfTimeout, boolean writeSectorsIfReadError) throws ATADeviceException {
		if (mode == null) {
			throw new IllegalArgumentException("mode");
		}

		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		ATADisk disk = CurrentDisk();
		CopyBuffer result = disk.ReadSectors(LBA, LBCount, bytesPerLB, mode, timeOut, runRecoveryIfTimeout, true);

		if (disk.IsInDiskToDiskCopyMode()) {
			// In copy mode the returned buffer is rebuilt from the read result alone.
			result = new CopyBuffer(result.Result());
		}

		if (result.Result() == null) {
			return new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
		} else if (result.Result().SCSIResult() == SCSIResult.scsiAborted) {
			return result;
		}

		SCSIResultWithData writingResult = WriteSectorsToTargetDisksIfNeeded(result.Result().SCSIResult(), disk, LBA, LBCount, bytesPerLB, writeSectorsIfReadError);
		if (writingResult.SCSIResult() == SCSIResult.sourcePowerOff || writingResult.SCSIResult() == SCSIResult.targetPowerOff) {
			return new CopyBuffer(writingResult);
		}

		return result;
	}

	public final void EnableSignatureFinder(byte[] signatureTree) {
		// Signature-finder calls do nothing when the current device is not an ATADisk.
		if (!(CurrentDevice() instanceof ATADisk)) {
			return;
		}

		ATADisk disk = (ATADisk) CurrentDevice();
		disk.EnableSignatureFinder(signatureTree);
	}

	public final void DisableSignatureFinder() {
		if (!(CurrentDevice() instanceof ATADisk)) {
			return;
		}

		ATADisk disk = (ATADisk) CurrentDevice();
		disk.DisableSignatureFinder();
	}

	public final boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeout, boolean runRecoveryIfTimeout, IBlockReceivedListener listener) {
		ATADisk ataDisk = (ATADisk) CurrentDevice();
		// The listener is installed only when the disk has none and is not copying disk to disk;
		// otherwise the given listener is ignored and any existing one stays.
		if (ataDisk.BlockReadInCacheListener() == null && !ataDisk.IsInDiskToDiskCopyMode()) {
			ataDisk.SetBlockReadInCacheListener(listener);
		}
		boolean result = ataDisk.PlanReadingInCache(runImmediately, location, LBA, LBCount, bytesPerLB, mode, timeout, runRecoveryIfTimeout);

		return result;
	}

	public final ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		// The timing covers only the device call.
		long start = System.nanoTime();
		ATAResultWithData result = CurrentDevice().VerifySectors(location, LBA, LBCount);
		long end = System.nanoTime();

		// Elapsed time in microseconds
		int time = (int) ((end - start) / 1000);
		// The duration, not an address, goes through SetLBA, so callers read it from the LBA
		// field.
		result.SetLBA(time);

		return result;
	}

	public final SCSIResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount, int bytesPerLB) throws ATADeviceException {
		ISCSI scsi = (ISCSI) CurrentDevice();
		if (scsi == null) {
			throw new IllegalArgumentException("Current device is not identified");
		}

		SCSIResultWithData result = scsi.WriteSectors(byteData, LBA, LBCount, bytesPerLB);

		return result;
	}

	/**
	 * Prepares the shared buffer for the fill type, then writes LBCount sectors from it at LBA.
	 * The byte-buffer usage mode is cleared in finally, even when preparation or the write throws.
	 */
	public final SCSIResultWithData EraseWithPattern(ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, FillType fillType, String pattern) throws ATADeviceException {
		if (fillType == null) {
			throw new IllegalArgumentException("fillType");
		}

		ATADisk disk = (ATADisk) CurrentDevice();
		SCSIResultWithData result = null;

		try {
			disk.SetByteBufferUsageMode();

			if (fillType.equals(FillType.Pattern) || fillType.equals(FillType.NIST)) {
				if (fillType == FillType.NIST) {
					pattern = "00";
				}

				// The pattern is rebuilt when the type or pattern differs or a new session starts;
				// the same pattern over consecutive calls reuses the buffer as it is.
				if (!fillType.equals(__FillOrEraseBuffer.FillType()) || !pattern.equals(__FillOrEraseBuffer.Pattern()) || IsNewEraseSession(LBA, LBCount)) {
					__FillOrEraseBuffer.SetPatternType(fillType, pattern);
					Helper.FillByteDataWithPattern(__FillOrEraseBuffer.Buffer().ByteBuffer(), pattern, 4096L, bytesPerLB);
				}

			} else if (fillType.equals(FillType.LBANumber)) {
				// Only a continuing LBA-number run, meaning the same type and an LBA not behind
				// the last end, takes the incremental path. That path relies on the sector tails
				// left by the earlier full fill.
				if (fillType.equals(__FillOrEraseBuffer.FillType()) && !IsNewEraseSession(LBA, LBCount)) {
					FillByteBufferWithLBANumberOnly(__FillOrEraseBuffer.Buffer().ByteBuffer(), LBA, LBCount, bytesPerLB);
				} else {
					// Cleared whole, so sectors past LBCount hold zeros for a later, longer block.
					__FillOrEraseBuffer.Clear();
					__FillOrEraseBuffer.SetPatternType(fillType, pattern);
					FillByteBufferWithLBANumber(__FillOrEraseBuffer.Buffer().ByteBuffer(), LBA, LBCount, bytesPerLB);
				}
			} else if (fillType.equals(FillType.DoD3) || fillType.equals(FillType.DoD7)) {
				FillPatternBufferForDoD(fillType, pattern, LBCount, bytesPerLB);
			} else {
				// Other fill types throw here; the finally block still clears the usage mode.
				throw new UnsupportedOperationException(fillType.toString());
			}

			result = disk.WriteSectors(__FillOrEraseBuffer.Buffer(), (byte) 0, location, LBA, LBCount, (byte) 0, bytesPerLB);
		} finally {
			disk.ClearByteBufferUsageMode();
		}

		return result;
	}
	
	public final boolean IsRegisteredInOs() {
		return CurrentDevice().IsRegisteredInOS();
	}

	public final void RegisterInOs() {
		CurrentDevice().RegisterInLinux();
	}

	public final void UnregisterFromOs() {
		CurrentDevice().UnregisterFromLinux();
	}

	public void InitializeImagingParameters(EnumSet<ATADiskMode> modeSet, byte targetIndexMask, String unreadableSectorsPattern, boolean calculateChecksum, HashType hashType) {
		ATADisk disk = (ATADisk) CurrentDevice();
		if (disk == null) {
			throw new IllegalArgumentException("Device is not identified");
		}

		// The controller list is handed to the disk before its imaging parameters are set.
		disk.SetControllers(__Controllers);
		disk.InitializeImagingParameters(modeSet, targetIndexMask, unreadableSectorsPattern, calculateChecksum, hashType);
	}

	public void ChangeImagingTargetMask(byte targetMask) {
		ATADisk disk = (ATADisk) CurrentDevice();
		if (disk == null) {
			throw new IllegalArgumentException("Device is not identified");
		}
		
		disk.SetImagingTargetMask(targetMask);
	}

	public byte[] StopDiskToDiskCopyMode() {

		return CurrentDevice().StopDiskToDiskCopying();
	}

	public void UpdateChecksumCalculationState(byte[] checksumState) {
		if (checksumState == null) {
			throw new IllegalArgumentException("checksumState");
		}

		ATADisk disk = CurrentDisk();
		disk.UpdateChecksumCalculationState(checksumState);
	}

	public byte[] GetChecksumCalculationState() {
		ATADisk disk = CurrentDisk();
		byte[] result = disk.GetChecksumCalculationState();

		return result;
	}

	public void StopDiskToDiskCopyModeForAllDrives() {
		// Stops copy mode on every ATADisk of every channel, not just on the current device.
		for (ATAController controller : __Controllers) {
			for (ATAChannel channel : controller.Channels()) {
				for (ATADevice device : channel.Devices()) {
					if (device instanceof ATADisk) {
						((ATADisk) device).StopDiskToDiskCopying();
					}
				}
			}
		}
	}

	public SCSIWritingResultSet FlushDiskToDiskCopyModeState() {
		ATADisk disk = CurrentDisk();
		return disk.FlushDiskToDiskCopyModeState();
	}

	public ATAResultWithData[] MediaScanFlushResults() {
		// Media scans, comparisons, hashing, queued writes and fill/erase run in UnitCore; the
		// Start methods launch them and the Flush methods collect their results.
		return UnitCore.Instance().MediaScanFlushResults();
	}

	public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout) {
		if (mediaScanType == null) {
			throw new IllegalArgumentException("mediaScanType");
		}

		UnitCore.Instance().MediaScanStart(startLBA, endLBA, mediaScanType, timeout);
	}

	public void MediaScanEnd() {
		UnitCore.Instance().MediaScanEnd();
	}

	public void StartComparing(long startSector, long endSector, CompareMethod compareMethod, String pattern) {
		// The Device method compares against the target disk from TargetDisk; every other method
		// compares against the given pattern.
		if (compareMethod == CompareMethod.Device) {
			UnitCore.Instance().StartDisksComparing(TargetDisk(), startSector, endSector);
		} else {
			UnitCore.Instance().StartComparingWithPattern(startSector, endSector, compareMethod, pattern);
		}
	}

	public Long[] FlushComparingResults() {
		return UnitCore.Instance().FlushComparingResults();
	}

	public void StopComparing() {
		// StopComparing, StopCalculateHash, StopWriteWorker and StopFillEraser all call the same
		// UnitCore.StopWorker.
		UnitCore.Instance().StopWorker();
	}

	public void StartCalculateHash(long startSector, long endSector, int channelIndex, HashType hashType, String pattern, short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount, int readyTimeoutAfterPowerCycle) {
		UnitCore.Instance().StartCalculateHash(startSector, endSector, channelIndex, hashType, pattern, maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle);
	}

	public void StopCalculateHash() {
		UnitCore.Instance().StopWorker();
	}

	public String GetCalculateHashChecksum() {
		return UnitCore.Instance().GetCalculateHashChecksum();
	}

	public Object[] FlushCalculateHashResults() {
		return UnitCore.Instance().FlushCalculateHashResults();
	}

	public void StartWriteWorker() {
		UnitCore.Instance().StartWriteWorker();
	}

	public void PutBlockInWritingQueue(long LBA, long LBCount, int bytesPerLB, byte[] data) {
		UnitCore.Instance().PutBlockInWritingQueue(LBA, LBCount, bytesPerLB, data);
	}

	public SCSIResultWithData[] FlushWritingResults() {
		return UnitCore.Instance().FlushWritingResults();
	}

	public void StopWriteWorker() {
		UnitCore.Instance().StopWorker();
	}

	public long[] CompareBlocks(long startSector, long lbCount) throws ATADeviceException {
		// Results are triples of first LBA, last LBA and flag. The single whole-range triple with
		// flag 1 (e.g. start 100, count 8 gives {100, 107, 1}) stays unless both reads succeed.
		// When they do, it becomes one triple per unmatched run with flag 0, such as {102, 103,
		// 0}, or an empty array if no run differs.
		long[] result = new long[] {startSector, startSector + lbCount - 1, 1};

		CopyBuffer sourceCopyBuffer = null;
		CopyBuffer targetCopyBuffer = null;
		BlockOfSectors comparedBlock = new BlockOfSectors(startSector, (int) lbCount);


		try {
			SourceDisk().SetByteBufferUsageMode();
			// Both disks read the same range with 512-byte sectors, DMA, a 20000 timeout and
			// recovery enabled; both reads are started before any waiting.
			SourceDisk().PlanReadingInCache(false, ATADeviceLocation.dlMaster, startSector, (int) lbCount, 512, IOMode.DMA, 20000, true);
			SourceDisk().PerformReadingInCache(20000);

			TargetDisk().SetByteBufferUsageMode();
			TargetDisk().PlanReadingInCache(false, ATADeviceLocation.dlMaster, startSector, (int) lbCount, 512, IOMode.DMA, 20000, true);
			TargetDisk().PerformReadingInCache(20000);

			// The || short-circuits, so while the source is still reading the target is not polled
			// in that pass.
			while ((SourceDisk().WaitReadingWithRarePowerChecks() == ReadingState.IsReading) || (TargetDisk().WaitReadingWithRarePowerChecks() == ReadingState.IsReading)) {
				// Wait until copy buffers are ready.
			}

			sourceCopyBuffer = SourceDisk().TakeBlockFromReadCache(comparedBlock);
			targetCopyBuffer = TargetDisk().TakeBlockFromReadCache(comparedBlock);

			if (sourceCopyBuffer != null && targetCopyBuffer != null && sourceCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk) && targetCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)) {
				BlockComparisonResult comparisonResult = __BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer, new BlockOfSectors(startSector, (int) lbCount));
				result = new long[comparisonResult.UnmatchedBlocks().length * 3];
				int index = 0;

				for (BlockOfSectors block : comparisonResult.UnmatchedBlocks()) {
					result[index] = block.LBA();
					result[index + 1] = block.LBA() + block.LBCount() - 1;
					result[index + 2] = 0; 		 //show that block is not matched

					index += 3;
				}
			}

		} finally {
			// Buffers not yet taken, for instance after an exception, are taken from the cache now
			// so they can be freed.
			if (sourceCopyBuffer == null) {
				sourceCopyBuffer = SourceDisk().TakeBlockFromReadCache(comparedBlock);
			}
			if (targetCopyBuffer == null) {
				targetCopyBuffer = TargetDisk().TakeBlockFromReadCache(comparedBlock);
			}

			if (sourceCopyBuffer != null) {
				CopyBufferManager.Instance().Free(sourceCopyBuffer);
			}
			if (targetCopyBuffer != null) {
				CopyBufferManager.Instance().Free(targetCopyBuffer);
			}

			// SourceDisk and TargetDisk are resolved again on each call; SourceDisk throws here
			// too if the thread has no current device.
			SourceDisk().ClearByteBufferUsageMode();
			TargetDisk().ClearByteBufferUsageMode();
		}

		return result;
	}

	@Override
	public void Parse(String stringToParse) {
		if (stringToParse == null) {
			throw new IllegalArgumentException("stringToParse");
		}

		int deviceId = 0;

		FindChannelByDeviceId(deviceId);
	}

	public void ChangeDiskMode(EnumSet<ATADiskMode> modes) {
		if (!(CurrentDevice() instanceof ATADisk)) {
			return;
		}

		ATADisk disk = (ATADisk) CurrentDevice();
		disk.ChangeDiskMode(modes);
	}

	public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
		if (pattern == null) {
			throw new IllegalArgumentException("pattern");
		}

		if (!(CurrentDevice() instanceof ATADisk)) {
			return;
		}

		ATADisk disk = (ATADisk) CurrentDevice();
		disk.ChangeDiskToDiskCopyUnreadablePattern(pattern);
	}

	public long CompareBlockWithPattern(long startSector, long lbCount, int sectorSize, String pattern) throws ATADeviceException {
		// Returns -1 when every sector matches, startSector when the read fails or yields no
		// buffer or result, and otherwise the LBA of the first unmatched run. The comparison is
		// against the fill/erase buffer as the last fill left it.
		long result = -1;

		CopyBuffer copyBuffer = null;
		ATADisk disk = (ATADisk) CurrentDevice();

		try {
			disk.SetByteBufferUsageMode();

			disk.ReadSectors(startSector, (int) lbCount, sectorSize, IOMode.DMA, 20000, true, true);
			// The read data comes from ATADisk's static ReadBufferToBeSent, not from the value
			// ReadSectors returns.
			copyBuffer = ATADisk.ReadBufferToBeSent();

			if (copyBuffer == null || copyBuffer.Result() == null || !copyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)) {
				if (copyBuffer == null) {
					AtolaLogger.WriteWarning("CompareBlockWithPattern(): copyBuffer == null.  " + " startSector = " + startSector);
				} else if (copyBuffer.Result() == null) {
					AtolaLogger.WriteWarning("CompareBlockWithPattern(): copyBuffer.SCSIResultWithData(). == null.  " + " startSector = " + startSector);
				} else {
					AtolaLogger.WriteWarning("CompareBlockWithPattern(): SCSIResult == " + copyBuffer.Result().SCSIResult() + "    startSector = " + startSector);
				}

				result = startSector;
			} else {
				BlockComparisonResult comparisonResult = __BlockComparerWithoutResult.Compare(copyBuffer, __FillOrEraseBuffer.Buffer(), new BlockOfSectors(startSector, (int) lbCount));
				if (comparisonResult.UnmatchedBlocks().length > 0) {
					result = comparisonResult.UnmatchedBlocks()[0].LBA();
				}
			}
		} finally {
			if (copyBuffer != null) {
				CopyBufferManager.Instance().Free(copyBuffer);
			}

			disk.ClearByteBufferUsageMode();
		}

		return result;
	}

	public SCSIResultWithData[] FlushFillEraserResults() {
		// Throws if no current device is identified
		CurrentDisk();

		return UnitCore.Instance().FlushFillEraserResults();
	}

	public HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults() {
		ATADisk disk = CurrentDisk();
		return disk.FlushSignatureFinderResults();
	}

	public void StartFillEraser(Long startLBA, Long endLBA, FillType fillType, String pattern) {
		UnitCore.Instance().StartFillEraser(startLBA, endLBA, fillType, pattern);
	}

	public void StopFillEraser() {
		UnitCore.Instance().StopWorker();
	}

	public void HardReset() {
		// The cast means a channel that is not an HDDChannel throws ClassCastException.
		HDDChannel channel = (HDDChannel) Channel();
		if (channel == null) {
			throw new IllegalArgumentException("Current channel is not identified");
		}

		channel.HardReset();
	}

	public void OnConnectionEstablished() {
		// Forwards to every controller.
		for (ATAController controller : __Controllers) {
			controller.OnConnectionEstablished();
		}
	}

	public void ClearFillOrEraseBuffer() {
		__FillOrEraseBuffer.Clear();
	}

	public void FreeAllCopyBuffers() {
		if (!(CurrentDevice() instanceof ATADisk)) {
			return;
		}

		ATADisk disk = (ATADisk) CurrentDevice();
		disk.FreeAllCopyBuffers();
	}

	public ATADevice CurrentDevice() {
		// Returns null for a thread that has not selected a device.
		return __ThreadToCurrentDeviceMap.get(Thread.currentThread());
	}

	public ATADisk CurrentDisk() throws IllegalArgumentException {
		// A missing device raises IllegalArgumentException, and a device that is not an ATADisk
		// raises ClassCastException.
		ATADisk disk = (ATADisk) CurrentDevice();

		if (disk == null) {
			throw new IllegalArgumentException("Current device is not identified");
		}

		return disk;
	}

	public ATAResultWithData ReadNativeMaxAddress(boolean isLba48) {
		ATAPassThroughDisk disk = (ATAPassThroughDisk) CurrentDevice();
		if (disk == null) {
			throw new IllegalArgumentException("ATAPassThroughDisk is not identified");
		}

		Result result;
		// The LBA48 flag selects the Ext command, and the result's Number() is copied into the LBA
		// field.
		if (isLba48) {
			result = disk.ReadNativeMaxAddressExt();
		} else {
			result = disk.ReadNativeMaxAddress();
		}

		ATAResultWithData resultWithData = Helper.ConvertToATAResultWithData(result);
		resultWithData.SetLBA(result.Number());

		return resultWithData;
	}

	public ATAResult SetMaxAddress(long maxAddress, boolean isLba48, boolean isVolatile) {
		// Zero or negative addresses are rejected before the device is resolved; only the status
		// is returned.
		if (maxAddress <= 0) {
			throw new IllegalArgumentException("maxAddress <= 0");
		}

		ATAPassThroughDisk disk = (ATAPassThroughDisk) CurrentDevice();
		if (disk == null) {
			throw new IllegalArgumentException("ATAPassThroughDisk is not identified");
		}

		Result result;
		if (isLba48) {
			result = disk.SetMaxAddressExt(maxAddress, isVolatile);
		} else {
			result = disk.SetMaxAddress(maxAddress, isVolatile);
		}

		ATAResultWithData resultWithData = Helper.ConvertToATAResultWithData(result);

		return resultWithData.Result();
	}

	public String ReadSmart() {
		SCSIDisk disk = (SCSIDisk) CurrentDevice();
		if (disk == null) {
			throw new IllegalArgumentException("SCSIDisk is not identified");
		}

		Result result = disk.ReadSmart();

		// Returns an empty string when the SMART read fails.
		return result.OK() ? result.Text() : "";
	}

	public int GetSmartStatus() {
		ATAPassThroughDisk disk = (ATAPassThroughDisk) CurrentDevice();
		if (disk == null) {
			throw new IllegalArgumentException("SCSIDisk is not identified");
		}

		Result res = disk.SmartStatus();

		int result;
		// Maps to 0 when healthy, 1 when the failure text mentions "Threshold", and 2 for any
		// other failure.
		if (res.OK()) {
			result = 0;
		} else if (res.Text().contains("Threshold")) {
			result = 1;
		} else {
			result = 2;
		}

		return result;
	}

	public ATAResultWithData Trim(long lba, long lbCount) {
		// The disk comes from GetSCSIDisk and may be a new wrapper around the current ATADisk; the
		// range is passed as a Block.
		SCSIDisk disk = GetSCSIDisk();
		Result res = disk.Trim(new Block(lba, lbCount));
		
		return Helper.ConvertToATAResultWithData(res);
	}

	public ATAResult ReadVerify(boolean isLba48, long lba, int lbCount, int timeout) {
		ATAPassThroughDisk disk = (ATAPassThroughDisk) CurrentDevice();
		if (disk == null) {
			throw new IllegalArgumentException("SCSIDisk is not identified");
		}

		ATAResultWithData resWithData;
		// The flag chooses LBA48 or LBA28 at the disk's own location. The count is narrowed to
		// short, so only its low 16 bits reach the command, and only the status is returned.
		if (isLba48) {
			resWithData = disk.ReadVerifyLBA48(disk.Location(), lba, (short) lbCount, timeout);
		} else {
			resWithData = disk.ReadVerifyLBA28(disk.Location(), lba, (short) lbCount, timeout);
		}

		return resWithData.Result();
	}
}
