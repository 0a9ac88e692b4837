/*
 * The setup copies the source image to the target and then zeroes target sectors 10 to 12 and
 * 5000. The tests check the ranges reported by a whole-drive compare, by CompareBlocks, and by
 * pattern and LBA-number compares. A final test shows that a compare stopped before it started
 * leaves its port usable.
 */
package MeltaNix;

import ATADevices.Enums.CompareMethod;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The target holds the source's sectors but for 10 to 12 and 5000; sector 7000 of the source is
 * unreadable.
 */
public class CompareTest {

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit("0:7000-7000");
		WriteImage(UnitClient.Target, 0, ReadWriteTest.Sectors(UnitClient.Source, 0, UnitClient.SECTORS));
		// Three zero sectors at LBA 10 cover 10, 11 and 12.
		WriteImage(UnitClient.Target, 10, new byte[3 * 512]);
		WriteImage(UnitClient.Target, 5000, new byte[512]);
	}

	/**
	 * Writes in place, so the unit's open image sees it.
	 */
	static void WriteImage(File image, long LBA, byte[] data) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
			// Byte offset is LBA times 512; LBA 5000 lands at 2560000.
			file.seek(LBA * 512);
			file.write(data);
		}
	}

	/**
	 * Flushes the comparison's triples until every sector is compared.
	 */
	private static ArrayList<Long> Compare(UnitClient client, int port, long start, long end, CompareMethod method, String pattern) throws Exception {
		client.Call("StartComparing", port, start, end, method, pattern);
		ArrayList<Long> triples = new ArrayList<>();
		long compared = 0;
		// Each flush holds a count, count - 1 longs of start, end, flag triples, and the sectors
		// compared since the last flush; polling stops when all are compared or after 1000 tries.
		for (int attempt = 0; attempt < 1000 && compared < end - start + 1; attempt++) {
			byte[] answer = client.Call("FlushComparingResults", port);
			int count = client.F.TakeIntegerBytes(answer);
			for (int i = 0; i < count - 1; i++) {
				triples.add(client.F.TakeLongBytes(answer));
			}
			compared += client.F.TakeLongBytes(answer);
			Thread.sleep(10);
		}
		client.Call("StopComparing", port);
		assertEquals(end - start + 1, compared);
		return triples;
	}

	@Test
	public void ComparingTwoDrivesReportsExactlyTheRangesThatDiffer() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// The flag is 1 only for 7000, the unreadable source sector, and 0 for the two ranges
			// that merely differ.
			assertEquals(Arrays.asList(10L, 12L, 0L, 5000L, 5000L, 0L, 7000L, 7000L, 1L), Compare(client, 0, 0, UnitClient.SECTORS - 1, CompareMethod.Device, ""));

			byte[] answer = client.Call("CompareBlocks", 0, 0L, 100L);
			int count = client.F.TakeIntegerBytes(answer);
			long[] triples = new long[count];
			for (int i = 0; i < count; i++) {
				triples[i] = client.F.TakeLongBytes(answer);
			}
			// Over sectors 0 to 100, only the 10 to 12 difference falls inside the range.
			assertArrayEquals(new long[] {10, 12, 0}, triples);
		}
	}

	@Test
	public void ComparingWithAPatternReportsTheSectorsThatDiffer() throws Exception {
		WriteImage(UnitClient.Target, 8000, new byte[100 * 512]);
		// After 8000 to 8099 is zeroed, a single byte 1 at 8050 makes it the only sector that
		// differs from pattern "00".
		WriteImage(UnitClient.Target, 8050, new byte[] {1});
		for (long LBA = 7500; LBA < 7510; LBA++) {
			// Each sector holds its own LBA pattern except 7505, which holds 7506's, so the
			// LBA-number compare flags only 7505.
			WriteImage(UnitClient.Target, LBA, EraseTest.LBASector(LBA == 7505 ? 7506 : LBA));
		}

		try (UnitClient client = new UnitClient()) {
			assertEquals(Arrays.asList(8050L, 8050L, 0L), Compare(client, 1, 8000, 8099, CompareMethod.Pattern, "00"));
			assertEquals(Arrays.asList(7505L, 7505L, 0L), Compare(client, 1, 7500, 7509, CompareMethod.LBANumber, ""));
		}
	}

	@Test
	public void StoppingACompareWhoseThreadNeverStartedFreesTheDrive() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// An odd-length pattern ends the compare before its comparing thread is built.
			client.Call("StartComparing", 1, 0L, 99L, CompareMethod.Pattern, "ABC");
			client.Call("StopComparing", 1);
			// Target sectors 10 to 12 are zero, so an empty list shows port 1 compared normally
			// after the aborted start.
			assertEquals(Arrays.asList(), Compare(client, 1, 10, 12, CompareMethod.Pattern, "00"));
		}
	}
}
