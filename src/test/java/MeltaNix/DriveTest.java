/*
 * Runs ATA and SCSI commands against a unit whose port 0 is the source image and port 1 the
 * target, checking results against the image files. It covers identify and the max-address
 * commands, raw ATA commands, task-file register access, direct sector transfer and resets. It
 * also covers inquiry, OS registration, SMART, trim and abort. The source's sectors 7 and 8 are
 * unreadable.
 */
package MeltaNix;

import ATADevices.Enums.ATAIdentifyStatus;
import ATADevices.Enums.DataDirection;
import ATADevices.Enums.IDERegister;
import ATADevices.Enums.IOMode;

import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import atadevices.Enums.ATADeviceLocation;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sectors 7 and 8 of the source are unreadable.
 */
public class DriveTest {

	private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit("0:7-8");
	}

	/**
	 * The identify data is little-endian; the 32-bit count at byte 120 must equal the 64-bit count
	 * at byte 200, which holds while the count fits in 32 bits.
	 */
	private static long IdentifiedSectorCount(UnitClient client) throws Exception {
		byte[] answer = client.Call("IdentifyDevice", 0, MASTER, 20000);
		assertEquals(ATAIdentifyStatus.idsDiskDetected, client.F.TakeEnum(answer));
		ByteBuffer identify = ByteBuffer.wrap(client.F.TakeByteArray(answer)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(identify.getInt(120), identify.getLong(200));
		return identify.getLong(200);
	}

	private static SCSIResult Read(UnitClient client, long LBA, int count) throws Exception {
		byte[] answer = client.Call("ReadSectorsTimeout", 0, (byte) 0, LBA, count, 512, (byte) IOMode.DMA.ordinal(), 20000, (byte) 1, (byte) 0);
		// The read result arrives as its ordinal byte, decoded through values().
		return SCSIResult.values()[client.F.TakeByte(answer)];
	}

	@Test
	public void IdentifyReportsTheImagesSectorCountAndSetMaxAddressChangesIt() throws Exception {
		try (UnitClient client = new UnitClient()) {
			assertEquals(UnitClient.SECTORS, IdentifiedSectorCount(client));

			// Max address 4095 leaves 4096 sectors, so a read at 5000 must fail. ReadCapacity then
			// reports last LBA 4095 with 512-byte sectors, while the native maximum stays SECTORS
			// - 1.
			byte[] answer = client.Call("SetMaxAddress", 0, 4095L, (byte) 1, (byte) 0);
			assertEquals(ATAResult.ataOk, client.F.TakeEnum(answer));
			assertEquals(4096, IdentifiedSectorCount(client));
			assertEquals(SCSIResult.scsiError, Read(client, 5000, 1));

			answer = client.Call("ReadCapacity", 0, (byte) 0, MASTER, (byte) 0, 0L);
			assertEquals(SCSIResult.scsiOk, client.F.TakeEnum(answer));
			assertEquals(4095, client.F.TakeLongBytes(answer));
			assertEquals(512, client.F.TakeIntegerBytes(answer));

			answer = client.Call("ReadNativeMaxAddress", 0, (byte) 1);
			assertEquals(ATAResult.ataOk, client.F.TakeEnum(answer));
			assertEquals(UnitClient.SECTORS - 1, client.F.TakeLongBytes(answer));

			assertTrue(client.CallFailing("SetMaxAddress", 0, 0L, (byte) 1, (byte) 0).contains("maxAddress <= 0"));
			// Restoring the maximum to SECTORS - 1 makes sector 5000 readable again.
			client.Call("SetMaxAddress", 0, (long) UnitClient.SECTORS - 1, (byte) 0, (byte) 0);
			assertEquals(UnitClient.SECTORS, IdentifiedSectorCount(client));
			assertEquals(SCSIResult.scsiOk, Read(client, 5000, 1));
		}
	}

	private static byte[] ATACommand(UnitClient client, int port, DataDirection direction, byte[] data, int command, int LBA, ATAResult expected) throws Exception {
		// The LBA is truncated to one byte in the third register, so callers use LBAs below 256,
		// such as 5, 9 and 0.
		byte[] registers = {0, 1, (byte) LBA, 0, 0, 0x40, (byte) command};
		// Only ddOut packets carry data; the router passes it to the method as data, and passes
		// null for ddIn.
		byte[] answer = direction == DataDirection.ddOut
				? client.Call("ProcessATACommand", port, direction, 20000, 512, data, registers, (short) 0x7F)
				: client.Call("ProcessATACommand", port, direction, 20000, 512, registers, (short) 0x7F);
		assertEquals(expected, client.F.TakeEnum(answer));
		// These skip the LBA and time fields, which follow the result in the Fields order.
		client.F.TakeLongBytes(answer);
		client.F.TakeLongBytes(answer);
		return client.F.TakeByteArray(answer);
	}

	@Test
	public void RawCommandsAndTaskFileRegistersReachTheDrive() throws Exception {
		byte[] sector = new byte[512];
		Arrays.fill(sector, (byte) 0x6B);
		try (UnitClient client = new UnitClient()) {
			// Port 0 reads sector 5 of the source and port 1 writes sector 9 of the target; both
			// are checked against the image files.
			assertArrayEquals(ReadWriteTest.Sectors(UnitClient.Source, 5, 1), ATACommand(client, 0, DataDirection.ddIn, null, 0x20, 5, ATAResult.ataOk));
			ATACommand(client, 1, DataDirection.ddOut, sector, 0x30, 9, ATAResult.ataOk);
			assertArrayEquals(sector, ReadWriteTest.Sectors(UnitClient.Target, 9, 1));
			ATACommand(client, 0, DataDirection.ddIn, null, 0xE5, 0, ATAResult.ataERR);
			assertEquals(0x04, client.F.TakeByte(client.Call("ReadB", 0, IDERegister.ErrorFeatures)));

			byte[] answer = client.Call("ReadStatus", 0, (byte) 0);
			assertEquals(0x51, client.F.TakeByte(answer));
			client.Call("Reset", 0, (byte) 0);
			for (String command : new String[] {"ReadStatus", "ReadStatusImmediate", "GetStatusForMonitor"}) {
				answer = client.Call(command, 0, (byte) 0);
				assertEquals(0x50, client.F.TakeByte(answer));
				assertEquals(0, client.F.TakeByte(answer));
			}

			// The registers keep their values, so LBALow 5 makes ReadSectorDirect return source
			// sector 5.
			client.Call("WriteW", 0, IDERegister.SectorCount, (short) 0x0102);
			assertEquals(0x0102, client.F.TakeShortBytes(client.Call("ReadW", 0, IDERegister.SectorCount, MASTER)));
			client.Call("WriteB", 0, IDERegister.LBALow, (byte) 5);
			assertEquals(5, client.F.TakeByte(client.Call("ReadB", 0, IDERegister.LBALow)));
			answer = client.Call("ReadSectorDirect", 0);
			assertEquals(ATAResult.ataOk, client.F.TakeEnum(answer));
			client.F.TakeLongBytes(answer);
			client.F.TakeLongBytes(answer);
			assertArrayEquals(ReadWriteTest.Sectors(UnitClient.Source, 5, 1), client.F.TakeByteArray(answer));

			client.Call("WriteB", 1, IDERegister.LBALow, (byte) 11);
			// The answer is the number of bytes written, 512 for one sector at LBA 11.
			assertEquals(512, client.F.TakeIntegerBytes(client.Call("WriteSectorDirect", 1, sector)));
			assertArrayEquals(sector, ReadWriteTest.Sectors(UnitClient.Target, 11, 1));

			client.Call("HardReset", 0);
			// HardReset clears LBALow back to 0.
			assertEquals(0, client.F.TakeByte(client.Call("ReadB", 0, IDERegister.LBALow)));
		}
	}

	@Test
	public void InquiryNamesTheDrive() throws Exception {
		try (UnitClient client = new UnitClient()) {
			byte[] answer = client.Call("Inquiry", 1, (byte) 0, MASTER, (byte) 0, (short) 36, (byte) 0);
			// A 36-byte inquiry of port 1 names the target image.
			assertTrue(new String(client.F.TakeByteArray(answer)).contains("Image disk 1"));
		}
	}

	@Test
	public void OSRegistrationSMARTTrimAndAbortWork() throws Exception {
		try (UnitClient client = new UnitClient()) {
			client.Call("UnregisterFromOs", 0);
			assertEquals(0, client.F.TakeByte(client.Call("IsRegisteredInOs", 0)));
			client.Call("RegisterInOs", 0);
			assertEquals(1, client.F.TakeByte(client.Call("IsRegisteredInOs", 0)));

			// Only the source's SMART status is 1; the target's is 0.
			assertTrue(client.F.TakeString(client.Call("ReadSmart", 0)).contains("Reallocated_Sector_Ct 2"));
			assertEquals(1, client.F.TakeIntegerBytes(client.Call("GetSmartStatus", 0)));
			assertEquals(0, client.F.TakeIntegerBytes(client.Call("GetSmartStatus", 1)));

			byte[] data = new byte[4 * 512];
			Arrays.fill(data, (byte) 0x77);
			// Four sectors of 0x77 are written at LBA 20, and trimming them leaves zeros in the
			// target image.
			client.Call("WriteSectors", 1, data, 20L, 4, 512);
			assertEquals(ATAResult.ataOk, client.F.TakeEnum(client.Call("Trim", 1, 20L, 4L)));
			assertArrayEquals(new byte[4 * 512], ReadWriteTest.Sectors(UnitClient.Target, 20, 4));

			client.Call("AbortOperation", 0);
			// After AbortOperation, a read returns scsiAborted until CancelAbortOperation is
			// called.
			assertEquals(SCSIResult.scsiAborted, Read(client, 0, 1));
			client.Call("CancelAbortOperation", 0);
			assertEquals(SCSIResult.scsiOk, Read(client, 0, 1));
			client.Call("FreeAllCopyBuffers", 0);
		}
	}
}
