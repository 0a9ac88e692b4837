/*
 * Hashes the first 5000 source sectors through the unit and compares the result with a SHA-256
 * computed locally over the image. Locally, the two unreadable sectors are replaced by the 0x77
 * pattern the unit is given.
 */
package MeltaNix;

import Hashing.HashType;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Sectors 300 and 301 of the source are unreadable.
 */
public class CalculateHashTest {

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit("0:300-301");
	}

	@Test
	public void TheHashOfADriveIsTheDigestOfItsSectorsWithThePatternForUnreadableOnes() throws Exception {
		byte[] sectors = ReadWriteTest.Sectors(UnitClient.Source, 0, 5000);
		// Sectors 300 and 301 span bytes 153600 to 154624 (exclusive), the pattern the unit writes
		// in their place.
		Arrays.fill(sectors, 300 * 512, 302 * 512, (byte) 0x77);
		String expected = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(sectors));

		try (UnitClient client = new UnitClient()) {
			client.Call("StartCalculateHash", 0, 0L, 4999L, 0, HashType.htSHA256, "77", (short) 2, 1500L, 1000);

			long hashed = 0;
			int errorSectors = 0;
			for (int attempt = 0; attempt < 1000 && hashed < 5000; attempt++) {
				byte[] answer = client.Call("FlushCalculateHashResults", 0);
				int fields = client.F.TakeIntegerBytes(answer);
				// Each flush holds a field count, then (fields - 1) / 4 records of sector count,
				// error flag, a short and a zero byte, then the sectors hashed since the last
				// flush.
				for (int i = 0; i < (fields - 1) / 4; i++) {
					int count = client.F.TakeIntegerBytes(answer);
					if (client.F.TakeIntegerBytes(answer) != 0) {
						errorSectors += count;
					}
					client.F.TakeShortBytes(answer);
					assertEquals(0, client.F.TakeByte(answer));
				}
				hashed += client.F.TakeLongBytes(answer);
				Thread.sleep(10);
			}
			assertEquals(5000, hashed);
			assertEquals(2, errorSectors);

			String checksum = null;
			// For this 24-character name the threshold is 32 bytes; only a longer answer carries
			// the checksum string.
			int baseSize = 4 + "GetCalculateHashChecksum".length() + 4;
			for (int attempt = 0; attempt < 500 && checksum == null; attempt++) {
				byte[] answer = client.Call("GetCalculateHashChecksum", 0);
				checksum = answer.length > baseSize ? client.F.TakeString(answer) : null;
				Thread.sleep(10);
			}
			assertEquals(expected, checksum);
			client.Call("StopCalculateHash", 0);
		}
	}
}
