// Stand-in for the Common library's Helper: pattern and LBA-number fills, conversions and sleeps.
package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.FillType;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HexFormat;

public class Helper {

	public static int CalculateNumberCount(long number) {
		return Long.toString(number).length();
	}

	/**
	 * Writes the decimal digits from index 0 and leaves the rest of the array as it was.
	 */
	public static void ConvertLongToStringBytes(long number, byte[] destination) {
		String digits = Long.toString(number);
		for (int i = 0; i < digits.length(); i++) {
			destination[i] = (byte) digits.charAt(i);
		}
	}

	public static Object[] ConvertToArray(ArrayList<?> list, Class<?> elementType) {
		return list.toArray((Object[]) Array.newInstance(elementType, list.size()));
	}

	public static ATAResultWithData ConvertToATAResultWithData(Result result) {
		return new ATAResultWithData(result.OK() ? ATAResult.ataOk : ATAResult.ataERR, 0);
	}

	/**
	 * Fills LBCount sectors from index 0 of the buffer with the hex pattern ("00", "A5C3")
	 * repeated.
	 */
	public static void FillByteDataWithPattern(ByteBuffer buffer, String pattern, long LBCount, int bytesPerLB) {
		byte[] patternBytes = HexFormat.of().parseHex(pattern);
		long size = LBCount * bytesPerLB;
		for (int i = 0; i < size; i++) {
			buffer.put(i, patternBytes[i % patternBytes.length]);
		}
	}

	/**
	 * Only the Pattern fill is asked for by the unit; the block gives the sector count.
	 */
	public static void FillCopyBufferWithPattern(CopyBuffer buffer, BlockOfSectors block, int bytesPerLB, FillType type, String pattern) {
		FillByteDataWithPattern(buffer.ByteBuffer(), pattern, block.LBCount(), bytesPerLB);
	}

	public static void ThreadSleep(long milliseconds) {
		ThreadSleep(milliseconds, 0);
	}

	public static void ThreadSleep(long milliseconds, int nanoseconds) {
		try {
			Thread.sleep(milliseconds, nanoseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
