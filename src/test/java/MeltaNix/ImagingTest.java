/*
 * Exercises disk-to-disk copy mode on the source drive, port 0, whose sectors 20 and 21 fail.
 * Reads made in that mode are written to the target image and hashed. The copy settings, the stop
 * commands and the signature finder are also checked. Results come from the command answers, and
 * the images are read directly with ReadWriteTest.Sectors.
 */
package MeltaNix;

import ATADevices.Enums.IOMode;

import Common.Enums.SCSIResult;

import Hashing.HashType;

import org.junit.BeforeClass;
import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sectors 20 and 21 of the source are unreadable.
 */
public class ImagingTest {

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit("0:20-21");
	}

	private static SCSIResult Read(UnitClient client, long LBA, int count) throws Exception {
		// Reads count 512-byte sectors from LBA by DMA with a 20000 timeout and returns only the
		// result.
		byte[] answer = client.Call("ReadSectorsTimeout", 0, (byte) 0, LBA, count, 512, (byte) IOMode.DMA.ordinal(), 20000, (byte) 1, (byte) 1);
		return SCSIResult.values()[client.F.TakeByte(answer)];
	}

	@Test
	public void CopyModeImagesTheSourceOntoTheTargetAndHashesIt() throws Exception {
		byte[] expected = ReadWriteTest.Sectors(UnitClient.Source, 0, UnitClient.SECTORS);
		// The unreadable sectors 20 and 21 are expected as zeros on the target, the 00 pattern
		// given at initialization.
		Arrays.fill(expected, 20 * 512, 22 * 512, (byte) 0);

		try (UnitClient client = new UnitClient()) {
			client.Call("InitializeImagingParameters", 0, "ATADevices.ATADiskMode", "DiskToDiskCopy", (byte) 0x02, "00", (byte) 1, HashType.htMD5);
			// The first half holds the unreadable sectors, so its read reports scsiError, yet it
			// is still copied.
			assertEquals(SCSIResult.scsiError, Read(client, 0, 4096));
			byte[] answer = client.Call("GetChecksumCalculationState", 0);
			// The checksum state after the first half is kept so that the hash can be rewound
			// before the second half is read again.
			byte[] state = client.F.TakeByteArray(answer);
			assertEquals(SCSIResult.scsiOk, Read(client, 4096, 4096));

			answer = client.Call("FlushDiskToDiskCopyModeState", 0);
			client.F.TakeByte(answer);
			// The copy state lists one entry per read: its result, 4096 × 512 = 2097152 bytes, its
			// first LBA and a skipped integer. Even the failed read reports scsiOk here.
			assertEquals(2, client.F.TakeIntegerBytes(answer));
			for (long LBA : new long[] {0, 4096}) {
				assertEquals(SCSIResult.scsiOk.ordinal(), client.F.TakeByte(answer));
				assertEquals(4096 * 512, client.F.TakeIntegerBytes(answer));
				assertEquals(LBA, client.F.TakeLongBytes(answer));
				client.F.TakeIntegerBytes(answer);
			}

			// The state taken after the first half, given back, makes the second half count once.
			client.Call("UpdateChecksumCalculationState", 0, state);
			assertEquals(SCSIResult.scsiOk, Read(client, 4096, 4096));

			answer = client.Call("StopDiskToDiskCopyMode", 0);
			// The digest covers all 8192 sectors, 4 MiB, with the unreadable ones as zeros.
			assertArrayEquals(MessageDigest.getInstance("MD5").digest(expected), client.F.TakeByteArray(answer));
			assertArrayEquals(expected, ReadWriteTest.Sectors(UnitClient.Target, 0, UnitClient.SECTORS));
		}
	}

	@Test
	public void CopySettingsChangeWhatTheNextReadsWrite() throws Exception {
		try (UnitClient client = new UnitClient()) {
			client.Call("InitializeImagingParameters", 0, "ATADevices.ATADiskMode", "DiskToDiskCopy", (byte) 0x02, "00", (byte) 0, HashType.htMD5);
			client.Call("ChangeDiskToDiskCopyUnreadablePattern", 0, "EE");
			Read(client, 16, 8);
			byte[] expected = new byte[2 * 512];
			Arrays.fill(expected, (byte) 0xEE);
			// Sectors 20 and 21 now carry the EE pattern.
			assertArrayEquals(expected, ReadWriteTest.Sectors(UnitClient.Target, 20, 2));
			// Only two sectors remain from SECTORS - 2, so a 16-sector read fails.
			assertEquals(SCSIResult.scsiError, Read(client, UnitClient.SECTORS - 2, 16));

			client.Call("ChangeImagingTargetMask", 0, (byte) 0);
			// Sector 30 is zeroed first, so a copy left by an earlier test cannot fail the check.
			client.Call("WriteSectors", 1, new byte[512], 30L, 1, 512);
			Read(client, 30, 1);
			assertArrayEquals(new byte[512], ReadWriteTest.Sectors(UnitClient.Target, 30, 1));

			client.Call("ChangeDiskMode", 0, "ATADevices.ATADiskMode", "Standard");
			byte[] answer = client.Call("ReadSectorsTimeout", 0, (byte) 0, 30L, 1, 512, (byte) IOMode.DMA.ordinal(), 20000, (byte) 1, (byte) 1);
			// In Standard mode the read returns the source data in its answer.
			assertArrayEquals(ReadWriteTest.Sectors(UnitClient.Source, 30, 1), ReadWriteTest.ReadAnswerData(client, answer, SCSIResult.scsiOk));
			answer = client.Call("StopDiskToDiskCopyMode", 0);
			// After the switch to Standard mode, the stop returns an empty hash.
			assertEquals(0, client.F.TakeByteArray(answer).length);
			client.Call("StopDiskToDiskCopyModeForAllDrives", 0);
		}
	}

	@Test
	public void StopDiskToDiskCopyModeForAllDrivesEndsTheCopy() throws Exception {
		try (UnitClient client = new UnitClient()) {
			client.Call("InitializeImagingParameters", 0, "ATADevices.ATADiskMode", "DiskToDiskCopy", (byte) 0x02, "00", (byte) 0, HashType.htMD5);
			client.Call("StopDiskToDiskCopyModeForAllDrives", 0);
			byte[] answer = client.Call("ReadSectorsTimeout", 0, (byte) 0, 40L, 1, 512, (byte) IOMode.DMA.ordinal(), 20000, (byte) 1, (byte) 1);
			assertArrayEquals(ReadWriteTest.Sectors(UnitClient.Source, 40, 1), ReadWriteTest.ReadAnswerData(client, answer, SCSIResult.scsiOk));
		}
	}

	@Test
	public void TheSignatureFinderReportsTheSectorsThatBeginWithASignature() throws Exception {
		byte[] first = Arrays.copyOf(ReadWriteTest.Sectors(UnitClient.Source, 100, 1), 4);
		byte[] second = Arrays.copyOf(ReadWriteTest.Sectors(UnitClient.Source, 3000, 1), 3);
		byte[] tree = new byte[2 + first.length + second.length];
		// The tree is, for each signature, a count byte followed by its bytes: 4 bytes of sector
		// 100, then 3 bytes of sector 3000, 9 bytes in all. The signature indexes are 0 and 1.
		tree[0] = (byte) first.length;
		System.arraycopy(first, 0, tree, 1, first.length);
		tree[1 + first.length] = (byte) second.length;
		System.arraycopy(second, 0, tree, 2 + first.length, second.length);

		try (UnitClient client = new UnitClient()) {
			client.Call("EnableSignatureFinder", 0, tree);
			// Reading from 22 skips the unreadable sectors and covers 100 and 3000.
			Read(client, 22, 4000);
			byte[] answer = client.Call("FlushSignatureFinderResults", 0);
			assertEquals(2, client.F.TakeIntegerBytes(answer));
			long[] found = new long[2];
			for (int i = 0; i < 2; i++) {
				long LBA = client.F.TakeLongBytes(answer);
				// Each hit is an LBA followed by the signature's index.
				found[client.F.TakeIntegerBytes(answer)] = LBA;
			}
			assertArrayEquals(new long[] {100, 3000}, found);

			client.Call("DisableSignatureFinder", 0);
			Read(client, 22, 4000);
			answer = client.Call("FlushSignatureFinderResults", 0);
			assertEquals(0, client.F.TakeIntegerBytes(answer));
		}
	}
}
