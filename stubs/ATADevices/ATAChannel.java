// Stand-in for the ATADevices library's ATAChannel: one port, its drive being a raw image file.
package ATADevices;

import ATADevices.Enums.ATAIdentifyStatus;
import ATADevices.Enums.DataDirection;
import ATADevices.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import atadevices.Enums.ATADeviceLocation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The image, the power, the task-file registers, the max address and the unreadable sectors
 * belong to the port, so every device object of the port sees the same drive.
 */
public class ATAChannel implements IATAChannel {
	public static final int SECTOR_SIZE = 512;
	// Task-file registers in the order of ATARegisters' bytes; the high-order bytes follow.
	private static final IDERegister[] TASK_FILE = { IDERegister.ErrorFeatures, IDERegister.SectorCount, IDERegister.LBALow,
			IDERegister.LBAMid, IDERegister.LBAHigh, IDERegister.Device, IDERegister.StatusCommand };

	private final int __Port;
	private final String __Path;
	private final RandomAccessFile __Image;
	private final long __NativeMaxAddress;
	private volatile long __MaxAddress;
	private volatile boolean __Powered = true;
	private final byte[] __Registers = new byte[IDERegister.values().length];
	private final byte[] __HighOrderRegisters = new byte[IDERegister.values().length];
	private volatile byte __Status = 0x50;
	private volatile byte __Error = 0;
	private final ArrayList<long[]> __Unreadable = new ArrayList<>();
	private ATADevice __Master;
	private ATADevice __Slave;
	private volatile boolean __Target;

	public ATAChannel(int port, String imagePath) {
		__Port = port;
		__Path = imagePath;
		try {
			__Image = new RandomAccessFile(imagePath, "rw");
			__NativeMaxAddress = __Image.length() / SECTOR_SIZE - 1;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		__MaxAddress = __NativeMaxAddress;
	}

	// Devices

	public ATADevice[] Devices() {
		return new ATADevice[] { __Master, __Slave };
	}

	public ATADevice MasterDevice() {
		return __Master;
	}

	public ATADevice SlaveDevice() {
		return __Slave;
	}

	public void SetMasterDevice(ATADevice device) {
		__Master = device;
	}

	public void SetSlaveDevice(ATADevice device) {
		__Slave = device;
	}

	public boolean IsTarget(ATADeviceLocation location) {
		return __Target && location == ATADeviceLocation.dlMaster;
	}

	public void SetTarget(boolean isTarget) {
		__Target = isTarget;
	}

	// The drive

	public int Port() {
		return __Port;
	}

	public String Model() {
		return "Image disk " + __Port;
	}

	public boolean Powered() {
		return __Powered;
	}

	public void SetPower(boolean on) {
		__Powered = on;
		if (on) {
			Reset(ATADeviceLocation.dlMaster);
		}
	}

	public long NativeMaxAddress() {
		return __NativeMaxAddress;
	}

	public void SetMaxAddress(long maxAddress) {
		__MaxAddress = maxAddress;
	}

	public long SectorCount() {
		return __MaxAddress + 1;
	}

	public void AddUnreadable(long firstLBA, long lastLBA) {
		__Unreadable.add(new long[] { firstLBA, lastLBA });
	}

	public long UnreadableCount() {
		long count = 0;
		for (long[] range : __Unreadable) {
			count += range[1] - range[0] + 1;
		}
		return count;
	}

	/**
	 * The first unreadable sector among LBCount sectors from LBA, or -1 when all are readable.
	 */
	public long FirstUnreadable(long LBA, long LBCount) {
		long result = -1;
		for (long[] range : __Unreadable) {
			if (range[0] < LBA + LBCount && range[1] >= LBA) {
				long first = Math.max(range[0], LBA);
				result = result < 0 ? first : Math.min(result, first);
			}
		}
		return result;
	}

	public synchronized void Read(long LBA, byte[] data, int offset, int length) {
		try {
			__Image.seek(LBA * SECTOR_SIZE);
			__Image.readFully(data, offset, length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized void Write(long LBA, byte[] data, int offset, int length) {
		try {
			__Image.seek(LBA * SECTOR_SIZE);
			__Image.write(data, offset, length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads, writes or (data null) verifies LBCount sectors from LBA as the drive does: a range past
	 * the max address is refused (IDNF), a read stops at the first unreadable sector (UNC). The
	 * registers get the outcome. Returns the first failing LBA, or -1.
	 */
	public long Transfer(boolean write, long LBA, int LBCount, int bytesPerLB, byte[] data) {
		boolean pastMax = LBA + LBCount > SectorCount();
		long bad = pastMax ? LBA : write ? -1 : FirstUnreadable(LBA, LBCount);
		int good = bad < 0 ? LBCount : (int) (bad - LBA);
		if (data != null && write) {
			Write(LBA, data, 0, good * bytesPerLB);
		} else if (data != null) {
			Read(LBA, data, 0, good * bytesPerLB);
		}
		Complete(bad < 0 ? 0 : pastMax ? 0x10 : 0x40);
		return bad;
	}

	// Status after a command: ready, or error with the error register set.
	private void Complete(int error) {
		__Error = (byte) error;
		__Status = (byte) (error == 0 ? 0x50 : 0x51);
	}

	/**
	 * 512 bytes in the ATA IDENTIFY DEVICE layout, sector counts from the current max address.
	 */
	public byte[] IdentifyData() {
		byte[] data = new byte[512];
		long count = SectorCount();
		PutString(data, 10, 20, "IMAGE" + __Port);
		PutString(data, 27, 40, Model());
		PutWord(data, 49, 0x0300); // LBA and DMA
		PutWord(data, 60, Math.min(count, 0x0FFFFFFF));
		PutWord(data, 61, Math.min(count, 0x0FFFFFFF) >> 16);
		PutWord(data, 83, 0x4400); // 48-bit address feature set
		PutWord(data, 86, 0x0400);
		for (int i = 0; i < 4; i++) {
			PutWord(data, 100 + i, count >> (16 * i));
		}
		return data;
	}

	private static void PutWord(byte[] data, int word, long value) {
		data[2 * word] = (byte) value;
		data[2 * word + 1] = (byte) (value >> 8);
	}

	// ATA strings hold the first char of each pair in the high byte of the word.
	private static void PutString(byte[] data, int word, int length, String text) {
		String padded = String.format("%-" + length + "s", text);
		for (int i = 0; i < length; i += 2) {
			data[2 * word + i] = (byte) padded.charAt(i + 1);
			data[2 * word + i + 1] = (byte) padded.charAt(i);
		}
	}

	// Commands and registers

	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
		if (location != ATADeviceLocation.dlMaster) {
			return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
		}
		if (!__Powered) {
			return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeoutOrAbort, new byte[0]);
		}
		Complete(0);
		return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, IdentifyData());
	}

	/**
	 * Carries out IDENTIFY DEVICE and READ/WRITE SECTOR(S) (EXT); any other command is aborted.
	 */
	public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize) {
		long start = System.nanoTime();
		if (!__Powered) {
			return new ATAResultWithData(ATAResult.ataRDYTimeout, 0);
		}

		for (int i = 0; i < ATARegisters.COUNT; i++) {
			if ((regs.Mask() >> i & 1) != 0) {
				byte[] target = i < TASK_FILE.length ? __Registers : __HighOrderRegisters;
				target[TASK_FILE[i % TASK_FILE.length].ordinal()] = regs.Registers()[i];
			}
		}

		int command = Register(IDERegister.StatusCommand);
		boolean ext = command == 0x24 || command == 0x34;
		int count = Register(IDERegister.SectorCount) | (ext ? HighOrder(IDERegister.SectorCount) << 8 : 0);
		if (count == 0) {
			count = ext ? 65536 : 256;
		}
		long LBA = ext ? HighOrderLBA() : TaskFileLBA();
		long bad = -1;
		byte[] resultData = new byte[0];
		switch (command) {
			case 0xEC:
				resultData = IdentifyData();
				Complete(0);
				break;
			case 0x20:
			case 0x24:
				resultData = new byte[count * SECTOR_SIZE];
				bad = Transfer(false, LBA, count, SECTOR_SIZE, resultData);
				break;
			case 0x30:
			case 0x34:
				bad = Transfer(true, LBA, count, SECTOR_SIZE, data);
				break;
			default:
				Complete(0x04);
		}

		ATAResult result = __Error == 0 ? ATAResult.ataOk : ATAResult.ataERR;
		ATAResultWithData resultWithData = new ATAResultWithData(result, (System.nanoTime() - start) / 1000, resultData);
		if (bad >= 0) {
			resultWithData.SetLBA(bad);
		}
		return resultWithData;
	}

	private int Register(IDERegister register) {
		return __Registers[register.ordinal()] & 0xFF;
	}

	private int HighOrder(IDERegister register) {
		return __HighOrderRegisters[register.ordinal()] & 0xFF;
	}

	// 28-bit LBA: bits 24-27 in the device register.
	private long TaskFileLBA() {
		return Register(IDERegister.LBALow) | Register(IDERegister.LBAMid) << 8 | Register(IDERegister.LBAHigh) << 16
				| (long) (Register(IDERegister.Device) & 0x0F) << 24;
	}

	private long HighOrderLBA() {
		return Register(IDERegister.LBALow) | Register(IDERegister.LBAMid) << 8 | Register(IDERegister.LBAHigh) << 16
				| (long) HighOrder(IDERegister.LBALow) << 24 | (long) HighOrder(IDERegister.LBAMid) << 32
				| (long) HighOrder(IDERegister.LBAHigh) << 40;
	}

	private byte Status() {
		return __Powered ? __Status : (byte) 0x80;
	}

	public byte ReadB(IDERegister register) {
		switch (register) {
			case ErrorFeatures:
				return __Error;
			case StatusCommand:
			case AltStatusControl:
				return Status();
			default:
				return __Registers[register.ordinal()];
		}
	}

	public short ReadW(IDERegister register, ATADeviceLocation location) {
		return (short) (HighOrder(register) << 8 | ReadB(register) & 0xFF);
	}

	public void WriteB(IDERegister register, byte value) {
		__Registers[register.ordinal()] = value;
	}

	public void WriteW(IDERegister register, short value) {
		__Registers[register.ordinal()] = (byte) value;
		__HighOrderRegisters[register.ordinal()] = (byte) (value >> 8);
	}

	public ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
		return new ATAStatus(Status(), __Error);
	}

	public ATAStatus ReadStatus(ATADeviceLocation location) {
		return new ATAStatus(Status(), __Error);
	}

	public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
		return new ATAStatus(Status(), __Error);
	}

	/**
	 * One sector at the 28-bit LBA held in the task-file registers.
	 */
	public ATAResultWithData ReadSectorDirect() {
		long start = System.nanoTime();
		if (!__Powered) {
			return new ATAResultWithData(ATAResult.ataRDYTimeout, 0);
		}
		byte[] data = new byte[SECTOR_SIZE];
		long bad = Transfer(false, TaskFileLBA(), 1, SECTOR_SIZE, data);
		ATAResultWithData result = new ATAResultWithData(bad < 0 ? ATAResult.ataOk : ATAResult.ataERR, (System.nanoTime() - start) / 1000, data);
		result.SetLBA(TaskFileLBA());
		return result;
	}

	/**
	 * Writes one sector at the 28-bit LBA held in the task-file registers; returns the bytes
	 * written.
	 */
	public int WriteSectorDirect(byte[] data) {
		if (!__Powered) {
			return 0;
		}
		return Transfer(true, TaskFileLBA(), 1, SECTOR_SIZE, Arrays.copyOf(data, SECTOR_SIZE)) < 0 ? SECTOR_SIZE : 0;
	}

	public void Reset(ATADeviceLocation location) {
		Arrays.fill(__Registers, (byte) 0);
		Arrays.fill(__HighOrderRegisters, (byte) 0);
		Complete(0);
	}

	public void EmulateBusy() {
		// The image answers at once: there is no busy time to show.
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + __Port + " (" + __Path + ")";
	}
}
