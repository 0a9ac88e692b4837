/*
 * Exercises the erase and fill commands of the target drive on port 1 and checks their effect by
 * reading the target image directly. Foreground erases go through EraseWithPattern and
 * CompareBlockWithPattern. Background fills start with StartFillEraser, are drained with
 * FlushFillEraserResults until their end marker arrives, and are then stopped. One unit serves the
 * whole class, so the tests share the image and the fill buffer.
 */
package MeltaNix;

import Common.Enums.FillType;
import Common.Enums.SCSIResult;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.HexFormat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EraseTest {

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit(null);
	}

	/**
	 * Sends the fill type as its ordinal byte, 512-byte sectors and a hex pattern, and fails
	 * unless the answer's first byte is scsiOk.
	 */
	private static void Erase(UnitClient client, long LBA, int count, FillType type, String pattern) throws Exception {
		byte[] answer = client.Call("EraseWithPattern", 1, (byte) 0, LBA, count, 512, (byte) type.ordinal(), pattern);
		assertEquals(SCSIResult.scsiOk.ordinal(), client.F.TakeByte(answer));
	}

	/**
	 * With an empty pattern the unit compares against its current fill buffer. The answer is -1
	 * when every sector matches, and otherwise the first LBA that differs.
	 */
	private static long CompareWithPattern(UnitClient client, long LBA, long count) throws Exception {
		byte[] answer = client.Call("CompareBlockWithPattern", 1, LBA, count, 512, "");
		return client.F.TakeLongBytes(answer);
	}

	/**
	 * A sector that holds its LBA's digits, then zeros.
	 */
	static byte[] LBASector(long LBA) {
		byte[] sector = new byte[512];
		byte[] digits = Long.toString(LBA).getBytes();
		// For 7004 the sector holds the bytes '7', '0', '0', '4', then 508 zeros.
		System.arraycopy(digits, 0, sector, 0, digits.length);
		return sector;
	}

	@Test
	public void AnErasedBlockComparesEqualToItsPatternAndAChangedOneReportsItsFirstLBA() throws Exception {
		try (UnitClient client = new UnitClient()) {
			Erase(client, 100, 16, FillType.Pattern, "A5");
			byte[] expected = new byte[16 * 512];
			Arrays.fill(expected, (byte) 0xA5);
			assertArrayEquals(expected, ReadWriteTest.Sectors(UnitClient.Target, 100, 16));
			assertEquals(-1, CompareWithPattern(client, 100, 16));

			// Zeroing sector 105 makes the comparison stop there.
			client.Call("WriteSectors", 1, new byte[512], 105L, 1, 512);
			assertEquals(105, CompareWithPattern(client, 100, 16));

			// With the buffer cleared, the first sector, 100, already differs, though the image
			// itself is unchanged.
			client.Call("ClearFillOrEraseBuffer", 1);
			assertEquals(100, CompareWithPattern(client, 100, 16));
		}
	}

	/**
	 * count sectors of the hex pattern repeated.
	 */
	private static byte[] PatternSectors(String pattern, int count) {
		byte[] patternBytes = HexFormat.of().parseHex(pattern);
		byte[] sectors = new byte[count * 512];
		// For "FF00" the bytes run FF, 00, FF, 00 across all sectors.
		for (int i = 0; i < sectors.length; i++) {
			sectors[i] = patternBytes[i % patternBytes.length];
		}
		return sectors;
	}

	@Test
	public void DoDErasesWithAFixedPatternWriteItOverEveryBlock() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// The random block at 4024 to 4031 is not checked; the fixed pattern must come back at
			// 4032.
			Erase(client, 4000, 8, FillType.DoD3, "FF00");
			Erase(client, 4008, 16, FillType.DoD3, "FF00");
			// A random block in between leaves the pattern to be rebuilt.
			Erase(client, 4024, 8, FillType.DoD3, "");
			Erase(client, 4032, 8, FillType.DoD3, "FF00");
			assertArrayEquals(PatternSectors("FF00", 24), ReadWriteTest.Sectors(UnitClient.Target, 4000, 24));
			assertArrayEquals(PatternSectors("FF00", 8), ReadWriteTest.Sectors(UnitClient.Target, 4032, 8));
		}
	}

	@Test
	public void LBANumberErasesOfAGrowingCountWriteZerosAfterTheDigits() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// The A5C3 prefill makes the check below fail if the LBA fill leaves old bytes after
			// the digits.
			Erase(client, 7000, 16, FillType.Pattern, "A5C3");
			Erase(client, 7000, 4, FillType.LBANumber, "");
			Erase(client, 7004, 12, FillType.LBANumber, "");
			for (long LBA = 7000; LBA < 7016; LBA++) {
				assertArrayEquals(LBASector(LBA), ReadWriteTest.Sectors(UnitClient.Target, LBA, 1));
			}
		}
	}

	@Test
	public void EveryFillTypeWritesItsSectors() throws Exception {
		try (UnitClient client = new UnitClient()) {
			Erase(client, 300, 8, FillType.LBANumber, "");
			// The next block continues the session and only refreshes the digits.
			Erase(client, 308, 8, FillType.LBANumber, "");
			for (long LBA = 300; LBA < 316; LBA++) {
				assertArrayEquals(LBASector(LBA), ReadWriteTest.Sectors(UnitClient.Target, LBA, 1));
			}
			assertEquals(-1, CompareWithPattern(client, 308, 8));

			Erase(client, 400, 4, FillType.NIST, "FF");
			assertArrayEquals(new byte[4 * 512], ReadWriteTest.Sectors(UnitClient.Target, 400, 4));

			Erase(client, 500, 4, FillType.DoD3, "C3");
			byte[] expected = new byte[4 * 512];
			Arrays.fill(expected, (byte) 0xC3);
			assertArrayEquals(expected, ReadWriteTest.Sectors(UnitClient.Target, 500, 4));

			// An empty DoD pattern writes random bytes.
			Erase(client, 600, 4, FillType.DoD7, "");
			assertEquals(-1, CompareWithPattern(client, 600, 4));
			assertTrue(!Arrays.equals(new byte[4 * 512], ReadWriteTest.Sectors(UnitClient.Target, 600, 4)));
		}
	}

	/**
	 * Flushes the fill's results until its end marker at endLBA + 1, and returns the blocks'
	 * first LBAs. Each block has the expected result.
	 */
	private static long[] FillResults(UnitClient client, long endLBA, SCSIResult expected) throws Exception {
		long[] LBAs = new long[0];
		// Polls up to 500 times, 10 ms apart, so a fill that never reports its marker fails after
		// about five seconds.
		for (int attempt = 0; attempt < 500; attempt++) {
			byte[] answer = client.Call("FlushFillEraserResults", 1);
			// Each entry holds a result, the block's first LBA and an integer that is skipped.
			int count = client.F.TakeIntegerBytes(answer);
			for (int i = 0; i < count; i++) {
				Object result = client.F.TakeEnum(answer);
				LBAs = Arrays.copyOf(LBAs, LBAs.length + 1);
				LBAs[LBAs.length - 1] = client.F.TakeLongBytes(answer);
				// The entry past endLBA is the end marker and must be scsiOk, even for an aborted
				// fill.
				assertEquals(LBAs[LBAs.length - 1] > endLBA ? SCSIResult.scsiOk : expected, result);
				client.F.TakeIntegerBytes(answer);
			}
			// Sorting puts the largest LBA last, whatever order the entries came in.
			Arrays.sort(LBAs);
			if (LBAs.length > 0 && LBAs[LBAs.length - 1] == endLBA + 1) {
				return LBAs;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("The fill did not end");
	}

	@Test
	public void TheBackgroundFillWritesWholeBlocksAndReportsEach() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// Blocks are 4096 sectors: 1000 to 5095 and 5096 to 6000, then the marker 6001. In
			// all, 5001 sectors must hold 0x3C.
			client.Call("StartFillEraser", 1, 1000L, 6000L, FillType.Pattern, "3C");
			assertArrayEquals(new long[] {1000, 5096, 6001}, FillResults(client, 6000, SCSIResult.scsiOk));
			client.Call("StopFillEraser", 1);
			byte[] expected = new byte[5001 * 512];
			Arrays.fill(expected, (byte) 0x3C);
			assertArrayEquals(expected, ReadWriteTest.Sectors(UnitClient.Target, 1000, 5001));

			client.Call("StartFillEraser", 1, 0L, 4999L, FillType.LBANumber, "");
			assertArrayEquals(new long[] {0, 4096, 5000}, FillResults(client, 4999, SCSIResult.scsiOk));
			// These sectors sit where the digit count changes, at the block boundary 4095 to 4096,
			// and at the last sector.
			for (long LBA : new long[] {0, 9, 10, 999, 1000, 4095, 4096, 4999}) {
				assertArrayEquals(LBASector(LBA), ReadWriteTest.Sectors(UnitClient.Target, LBA, 1));
			}
		}
	}

	@Test
	public void AnAbortedDriveReportsAbortedBlocksAndFillsNothing() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// With the abort set first, every block reports scsiAborted and nothing is written.
			// The abort is cancelled afterwards because later tests share the drive.
			client.Call("AbortOperation", 1);
			client.Call("StartFillEraser", 1, 7500L, 7599L, FillType.Pattern, "3C");
			// 100 sectors fit in one block, so the answer is 7500, then the marker 7600.
			assertArrayEquals(new long[] {7500, 7600}, FillResults(client, 7599, SCSIResult.scsiAborted));
			client.Call("StopFillEraser", 1);
			client.Call("CancelAbortOperation", 1);
			assertArrayEquals(new byte[100 * 512], ReadWriteTest.Sectors(UnitClient.Target, 7500, 100));
		}
	}

	@Test
	public void BackgroundFillsWriteWhatTheirTypeDefines() throws Exception {
		try (UnitClient client = new UnitClient()) {
			client.Call("StartFillEraser", 1, 6200L, 6999L, FillType.NIST, "");
			FillResults(client, 6999, SCSIResult.scsiOk);
			client.Call("StopFillEraser", 1);
			assertArrayEquals(new byte[800 * 512], ReadWriteTest.Sectors(UnitClient.Target, 6200, 800));

			// Refilling the same range shows that DoD3 replaced the NIST zeros.
			client.Call("StartFillEraser", 1, 6200L, 6999L, FillType.DoD3, "FF");
			FillResults(client, 6999, SCSIResult.scsiOk);
			client.Call("StopFillEraser", 1);
			assertArrayEquals(PatternSectors("FF", 800), ReadWriteTest.Sectors(UnitClient.Target, 6200, 800));

			client.Call("StartFillEraser", 1, 7200L, 7299L, FillType.DoD7, "");
			FillResults(client, 7299, SCSIResult.scsiOk);
			client.Call("StopFillEraser", 1);
			byte[] random = ReadWriteTest.Sectors(UnitClient.Target, 7200, 1);
			// The random data must differ from both zeros and the LBA-number sector.
			assertTrue(!Arrays.equals(new byte[512], random) && !Arrays.equals(LBASector(7200), random));
		}
	}
}
