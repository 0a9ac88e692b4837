// Stand-in for the ATADevices library's ATARegisters: the task-file values of a raw ATA command.
package ATADevices;

import java.util.Arrays;

/**
 * Register bytes: features, sector count, LBA low, LBA mid, LBA high, device, command, then the
 * 48-bit high-order bytes features, sector count, LBA low, LBA mid, LBA high (indexes 7-11, may
 * be left out). Bit i of the mask set means byte i is written to the task file.
 */
public class ATARegisters {
	public static final int COUNT = 12;

	private final byte[] __Registers;
	private final short __Mask;

	public ATARegisters(byte[] regs, short regsMask) {
		__Registers = Arrays.copyOf(regs, COUNT);
		__Mask = regsMask;
	}

	public byte[] Registers() {
		return __Registers;
	}

	public short Mask() {
		return __Mask;
	}
}
