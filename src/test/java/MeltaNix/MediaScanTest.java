/*
 * Runs media scans over the source drive on port 0, whose sectors 3000 to 3002 and 5000 fail, and
 * over the healthy target on port 1, and checks which blocks report errors. Scan starts a scan and
 * polls MediaScanFlushResults into a map from LBA to result. The verify and read commands are then
 * checked at the unreadable boundary.
 */
package MeltaNix;

import ATADevices.Enums.IOMode;
import ATADevices.Enums.MediaScanType;

import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import atadevices.Enums.ATADeviceLocation;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Sectors 3000 to 3002 and 5000 of the source are unreadable.
 */
public class MediaScanTest {

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit("0:3000-3002,0:5000-5000");
	}

	/**
	 * Scans port's drive from 0 to end and flushes its results, LBA to result, until it has the
	 * end marker and a flush comes back empty.
	 */
	private static TreeMap<Long, ATAResult> Scan(UnitClient client, int port, MediaScanType type, long end) throws Exception {
		// Forward scans mark their end with end + 1 and backward scans with -1; for an end of 8191
		// the forward marker is 8192.
		long endMarker = (type == MediaScanType.Backward) ? -1 : end + 1;
		client.Call("MediaScanStart", port, 0L, end, type, 20000);
		TreeMap<Long, ATAResult> results = new TreeMap<>();
		int count = -1;
		// count starts at -1 so the first flush always runs. Polling stops after 500 tries, or
		// once the marker is present and a flush came back empty.
		for (int attempt = 0; attempt < 500 && (count != 0 || !results.containsKey(endMarker)); attempt++) {
			byte[] answer = client.Call("MediaScanFlushResults", port);
			count = client.F.TakeIntegerBytes(answer);
			for (int i = 0; i < count; i++) {
				ATAResult result = (ATAResult) client.F.TakeEnum(answer);
				// Results are keyed by LBA, so a repeated LBA keeps its latest result; the second
				// long is skipped.
				results.put(client.F.TakeLongBytes(answer), result);
				client.F.TakeLongBytes(answer);
			}
			Thread.sleep(10);
		}
		// A missing marker makes remove return null and fails this check, and the marker is left
		// out of the returned map.
		assertEquals(ATAResult.ataOk, results.remove(endMarker));
		return results;
	}

	@Test
	public void EachScanTypeReportsTheBlockWithUnreadableSectors() throws Exception {
		try (UnitClient client = new UnitClient()) {
			TreeMap<Long, ATAResult> linear = Scan(client, 0, MediaScanType.Linear, UnitClient.SECTORS - 1);
			// Blocks are 2048 sectors: 2048 to 4095 holds 3000 to 3002, and 4096 to 6143 holds
			// 5000. The linear scan also reports an entry at the end LBA 8191.
			assertEquals("{0=ataOk, 2048=ataERR, 4096=ataERR, 6144=ataOk, 8191=ataOk}", linear.toString());

			TreeMap<Long, ATAResult> backward = Scan(client, 0, MediaScanType.Backward, UnitClient.SECTORS - 1);
			// The backward scan has no separate entry for 8191.
			assertEquals("{0=ataOk, 2048=ataERR, 4096=ataERR, 6144=ataOk}", backward.toString());

			TreeMap<Long, ATAResult> fast = Scan(client, 0, MediaScanType.Fast, UnitClient.SECTORS - 1);
			assertEquals(ATAResult.ataOk, fast.get(0L));
			assertEquals(ATAResult.ataERR, fast.get(2048L));
			// 4100 is the first of the three blocks after the skip of 8192 / 2000 sectors.
			assertEquals(ATAResult.ataERR, fast.get(4100L));
		}
	}

	@Test
	public void FastScanOfAHealthyDriveEndsWithoutError() throws Exception {
		try (UnitClient client = new UnitClient()) {
			TreeMap<Long, ATAResult> fast = Scan(client, 1, MediaScanType.Fast, UnitClient.SECTORS - 1);
			assertEquals(ATAResult.ataOk, fast.get((long) UnitClient.SECTORS - 1));
			// The target has no unreadable sectors, so no error may appear.
			assertFalse(fast.containsValue(ATAResult.ataERR));
		}
	}

	@Test
	public void BackwardScanVerifiesItsEndLBA() throws Exception {
		try (UnitClient client = new UnitClient()) {
			TreeMap<Long, ATAResult> backward = Scan(client, 0, MediaScanType.Backward, 3000);
			// Backward from 3000, the first block is 953 to 3000, 2048 sectors, which holds 3000;
			// the rest, 0 to 952, is fine.
			assertEquals("{0=ataOk, 953=ataERR}", backward.toString());
		}
	}

	@Test
	public void ScanWithoutTakeOutsStopsItselfWhenItsCacheIsFull() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// Blocks past the drive's end fail at once, so the cache fills with 1000 results.
			client.Call("MediaScanStart", 1, 0L, 2048L * 1100, MediaScanType.Linear, 20000);
			Thread.sleep(42000);
			byte[] answer = client.Call("MediaScanFlushResults", 1);
			assertEquals(1, client.F.TakeIntegerBytes(answer));
			assertEquals(ATAResult.ataOk, client.F.TakeEnum(answer));
			client.Call("MediaScanEnd", 1);
		}
	}

	@Test
	public void MediaScanEndRemovesTheScan() throws Exception {
		try (UnitClient client = new UnitClient()) {
			client.Call("MediaScanStart", 0, 0L, (long) UnitClient.SECTORS - 1, MediaScanType.Linear, 20000);
			client.Call("MediaScanEnd", 0);
			byte[] answer = client.Call("MediaScanFlushResults", 0);
			// An ended scan leaves nothing to flush.
			assertEquals(0, client.F.TakeIntegerBytes(answer));
			// The disk has no worker left, so another job's flush finds nothing to cast.
			answer = client.Call("FlushFillEraserResults", 0);
			assertEquals(0, client.F.TakeIntegerBytes(answer));
		}
	}

	@Test
	public void VerifiesAndReadsFailAtTheFirstUnreadableSector() throws Exception {
		try (UnitClient client = new UnitClient()) {
			byte[] answer = client.Call("VerifySectors", 0, ATADeviceLocation.dlMaster, 2990L, (short) 20);
			// 2990 plus 20 sectors reaches 3000, so this verify fails, while 3003 to 3022 passes.
			assertEquals(ATAResult.ataERR, client.F.TakeEnum(answer));
			answer = client.Call("VerifySectors", 0, ATADeviceLocation.dlMaster, 3003L, (short) 20);
			assertEquals(ATAResult.ataOk, client.F.TakeEnum(answer));

			answer = client.Call("ReadVerify", 0, (byte) 1, 2990L, 20, 20000);
			assertEquals(ATAResult.ataERR, client.F.TakeEnum(answer));
			answer = client.Call("ReadVerify", 0, (byte) 0, 10L, 20, 20000);
			assertEquals(ATAResult.ataOk, client.F.TakeEnum(answer));

			answer = client.Call("ReadSectorsTimeout", 0, (byte) 0, 2990L, 20, 512, (byte) IOMode.DMA.ordinal(), 20000, (byte) 1, (byte) 0);
			assertEquals(SCSIResult.scsiError.ordinal(), client.F.TakeByte(answer));
			client.F.TakeIntegerBytes(answer);
			// After a skipped integer, the error answer names 3000, the first unreadable sector.
			assertEquals(3000, client.F.TakeLongBytes(answer));
		}
	}
}
