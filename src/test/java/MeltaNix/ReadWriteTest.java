/*
 * Checks plain reads from the source drive on port 0, writes to the target on port 1, cached reads
 * that arrive on the large-data channel at Port + 1, and the write worker's queue. The other test
 * classes also use its Sectors and ReadAnswerData helpers to read the images and the read answers.
 */
package MeltaNix;

import ATADevices.Enums.IOMode;

import Common.Enums.SCSIResult;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReadWriteTest {

	/**
	 * Commands take the I/O mode as a byte, the enum's ordinal.
	 */
	private static final byte DMA = (byte) IOMode.DMA.ordinal();

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit(null);
	}

	static byte[] Sectors(java.io.File image, long LBA, int count) throws Exception {
		// Reads the whole image file on each call and slices it. LBA is cast to int before
		// multiplying, which holds for images of 8192 sectors. Example: LBA 10 with count 8 gives
		// bytes 5120 to 9215.
		return Arrays.copyOfRange(Files.readAllBytes(image.toPath()), (int) LBA * 512, (int) (LBA + count) * 512);
	}

	/**
	 * Reads the answer of a read command and returns its data.
	 */
	static byte[] ReadAnswerData(UnitClient client, byte[] answer, SCSIResult expected) {
		// The answer holds the result byte, an integer, a long, two bytes and the data size. The
		// data is taken as that many bytes at the end of the answer.
		assertEquals(expected.ordinal(), client.F.TakeByte(answer));
		client.F.TakeIntegerBytes(answer);
		client.F.TakeLongBytes(answer);
		client.F.TakeByte(answer);
		client.F.TakeByte(answer);
		int size = client.F.TakeIntegerBytes(answer);
		return Arrays.copyOfRange(answer, answer.length - size, answer.length);
	}

	@Test
	public void ReadsAnswerWithTheImagesSectors() throws Exception {
		try (UnitClient client = new UnitClient()) {
			byte[] answer = client.Call("ReadSectorsTimeout", 0, (byte) 0, 10L, 8, 512, DMA, 20000, (byte) 1, (byte) 0);
			assertArrayEquals(Sectors(UnitClient.Source, 10, 8), ReadAnswerData(client, answer, SCSIResult.scsiOk));

			answer = client.Call("ReadSectorsIgnoringDiskMode", 0, 4000L, 100, DMA, 20000);
			assertArrayEquals(Sectors(UnitClient.Source, 4000, 100), ReadAnswerData(client, answer, SCSIResult.scsiOk));
		}
	}

	/**
	 * Plans a read in cache until the large-data channel has taken the client, and returns the
	 * block's data.
	 */
	private static byte[] ReadInCache(UnitClient client, UnitClient largeData, long LBA, int count, boolean compressed) throws Exception {
		// Up to 20 attempts are made. A timeout means the channel had not taken the client yet, so
		// the read is planned again, and each wait lasts the channel's timeout.
		for (int attempt = 0; attempt < 20; attempt++) {
			client.Call("PlanReadingInCache", 0, (byte) 1, (byte) 0, LBA, count, 512, DMA, 20000, (byte) 0);
			try {
				return TakeBlock(largeData, LBA, count, compressed);
			} catch (SocketTimeoutException e) {
				// the large-data channel has not taken the client yet
			}
		}
		throw new AssertionError("No block came on the large-data channel");
	}

	/**
	 * Reads the next block from the large-data channel and returns its data.
	 */
	private static byte[] TakeBlock(UnitClient largeData, long LBA, int count, boolean compressed) throws Exception {
		byte[] packet = largeData.ReadPacket();
		// A block packet carries the command name SLD, the result, the LBA, the count, a skipped
		// long and two skipped bytes, then the compression flag and the data size. The data is the
		// packet's tail.
		assertEquals("SLD", largeData.F.DeserializeBaseData(packet).CommandName());
		assertEquals(SCSIResult.scsiOk.ordinal(), largeData.F.TakeByte(packet));
		assertEquals(LBA, largeData.F.TakeLongBytes(packet));
		assertEquals(count, largeData.F.TakeIntegerBytes(packet));
		largeData.F.TakeLongBytes(packet);
		largeData.F.TakeByte(packet);
		largeData.F.TakeByte(packet);
		assertEquals(compressed, largeData.F.TakeByte(packet) == 1);
		int size = largeData.F.TakeIntegerBytes(packet);
		return Arrays.copyOfRange(packet, packet.length - size, packet.length);
	}

	@Test
	public void BlocksPlannedWithoutRunImmediatelyGoOutFirstWithTheNextOne() throws Exception {
		try (UnitClient client = new UnitClient(); UnitClient largeData = new UnitClient(UnitClient.Port + 1)) {
			// A 500 ms timeout lets ReadInCache retry quickly instead of waiting out the 60-second
			// default.
			largeData.SetTimeout(500);
			client.Call("SwitchCompression", 0, (byte) 0);
			// A first block makes sure the channel has taken the client before the order is
			// checked.
			ReadInCache(client, largeData, 100, 1, false);

			// The block at 300 is planned with the first flag at 0. It is expected to come out
			// only with the next read planned with 1, and ahead of it.
			client.Call("PlanReadingInCache", 0, (byte) 0, (byte) 0, 300L, 8, 512, DMA, 20000, (byte) 0);
			client.Call("PlanReadingInCache", 0, (byte) 1, (byte) 0, 400L, 8, 512, DMA, 20000, (byte) 0);
			assertArrayEquals(Sectors(UnitClient.Source, 300, 8), TakeBlock(largeData, 300, 8, false));
			assertArrayEquals(Sectors(UnitClient.Source, 400, 8), TakeBlock(largeData, 400, 8, false));
		}
	}

	@Test
	public void BlocksReadInCacheComeOnTheLargeDataChannelCompressedWhenSwitchedOn() throws Exception {
		try (UnitClient client = new UnitClient(); UnitClient largeData = new UnitClient(UnitClient.Port + 1)) {
			largeData.SetTimeout(500);
			assertArrayEquals(Sectors(UnitClient.Source, 100, 64), ReadInCache(client, largeData, 100, 64, false));

			client.Call("SwitchCompression", 0, (byte) 1);
			// 4096 sectors are 2 MiB before compression.
			byte[] compressed = ReadInCache(client, largeData, 200, 4096, true);
			Inflater inflater = new Inflater();
			inflater.setInput(compressed);
			byte[] data = new byte[4096 * 512];
			// Inflater reads the zlib format by default, and the inflated length must fill the
			// 2097152-byte buffer exactly.
			assertEquals(data.length, inflater.inflate(data));
			assertArrayEquals(Sectors(UnitClient.Source, 200, 4096), data);
		}
	}

	@Test
	public void WritesLandInTheImage() throws Exception {
		byte[] data = new byte[1024];
		Arrays.fill(data, (byte) 0x5A);
		try (UnitClient client = new UnitClient()) {
			// 1024 bytes of 0x5A cover sectors 50 and 51.
			byte[] answer = client.Call("WriteSectors", 1, data, 50L, 2, 512);
			assertEquals(SCSIResult.scsiOk, client.F.TakeEnum(answer));
			assertArrayEquals(data, Sectors(UnitClient.Target, 50, 2));
		}
	}

	@Test
	public void TheWriteWorkerWritesQueuedBlocksAndReportsEach() throws Exception {
		byte[] first = new byte[512 * 4];
		byte[] second = new byte[512 * 4];
		Arrays.fill(first, (byte) 1);
		Arrays.fill(second, (byte) 2);
		try (UnitClient client = new UnitClient()) {
			client.Call("StartWriteWorker", 1);
			// Blocks 1000 to 1003 and 1004 to 1007 are queued in that order.
			client.Call("PutBlockInWritingQueue", 1, 1000L, 4L, 512, first);
			client.Call("PutBlockInWritingQueue", 1, 1004L, 4L, 512, second);
			// Data shorter than the block is refused.
			client.Call("PutBlockInWritingQueue", 1, 1008L, 4L, 512, new byte[100]);

			ArrayList<String> reported = new ArrayList<>();
			// Polls up to 100 times, 20 ms apart, until there are three results. Each result has a
			// result value, an LBA and a skipped integer, and only OK results record their LBA.
			for (int attempt = 0; attempt < 100 && reported.size() < 3; attempt++) {
				byte[] answer = client.Call("FlushWritingResults", 1);
				int results = client.F.TakeIntegerBytes(answer);
				for (int i = 0; i < results; i++) {
					Object result = client.F.TakeEnum(answer);
					long LBA = client.F.TakeLongBytes(answer);
					client.F.TakeIntegerBytes(answer);
					reported.add(result + (result == SCSIResult.scsiOk ? " " + LBA : ""));
				}
				Thread.sleep(20);
			}
			client.Call("StopWriteWorker", 1);

			assertEquals(Arrays.asList("scsiOk 1000", "scsiOk 1004", "scsiError"), reported);
			assertArrayEquals(first, Sectors(UnitClient.Target, 1000, 4));
			assertArrayEquals(second, Sectors(UnitClient.Target, 1004, 4));
		}
	}
}
