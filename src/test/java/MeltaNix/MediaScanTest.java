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

/**
 * Sectors 3000 to 3002 of the source are unreadable.
 */
public class MediaScanTest {

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit("0:3000-3002");
	}

	/**
	 * Flushes the scan's results, LBA to result, until the end marker at endMarker.
	 */
	private static TreeMap<Long, ATAResult> Scan(UnitClient client, MediaScanType type, long endMarker) throws Exception {
		client.Call("MediaScanStart", 0, 0L, (long) UnitClient.SECTORS - 1, type, 20000);
		TreeMap<Long, ATAResult> results = new TreeMap<>();
		for (int attempt = 0; attempt < 500 && !results.containsKey(endMarker); attempt++) {
			byte[] answer = client.Call("MediaScanFlushResults", 0);
			int count = client.F.TakeIntegerBytes(answer);
			for (int i = 0; i < count; i++) {
				ATAResult result = (ATAResult) client.F.TakeEnum(answer);
				results.put(client.F.TakeLongBytes(answer), result);
				client.F.TakeLongBytes(answer);
			}
			Thread.sleep(10);
		}
		assertEquals(ATAResult.ataOk, results.remove(endMarker));
		return results;
	}

	@Test
	public void EachScanTypeReportsTheBlockWithUnreadableSectors() throws Exception {
		try (UnitClient client = new UnitClient()) {
			TreeMap<Long, ATAResult> linear = Scan(client, MediaScanType.Linear, UnitClient.SECTORS);
			assertEquals("{0=ataOk, 2048=ataERR, 4096=ataOk, 6144=ataOk, 8191=ataOk}", linear.toString());

			TreeMap<Long, ATAResult> backward = Scan(client, MediaScanType.Backward, -1);
			assertEquals("{0=ataOk, 2048=ataERR, 4096=ataOk, 6144=ataOk}", backward.toString());

			TreeMap<Long, ATAResult> fast = Scan(client, MediaScanType.Fast, UnitClient.SECTORS);
			assertEquals(ATAResult.ataOk, fast.get(0L));
			assertEquals(ATAResult.ataERR, fast.get(2048L));
		}
	}

	@Test
	public void MediaScanEndRemovesTheScan() throws Exception {
		try (UnitClient client = new UnitClient()) {
			client.Call("MediaScanStart", 0, 0L, (long) UnitClient.SECTORS - 1, MediaScanType.Linear, 20000);
			client.Call("MediaScanEnd", 0);
			byte[] answer = client.Call("MediaScanFlushResults", 0);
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
			assertEquals(3000, client.F.TakeLongBytes(answer));
		}
	}
}
