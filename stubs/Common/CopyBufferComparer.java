// Stand-in for the Common library's CopyBufferComparer: finds the sectors of a block that differ.
package Common;

import Common.Buffers.CopyBuffer;

import java.util.ArrayList;
import java.util.Arrays;

public class CopyBufferComparer {

	private static final int SECTOR_SIZE = 512;

	/**
	 * Runs of consecutive unmatched sectors become one block each.
	 */
	private static BlockComparisonResult Collect(boolean[] unmatched, long LBA) {
		ArrayList<BlockOfSectors> blocks = new ArrayList<>();
		for (int i = 0; i < unmatched.length; i++) {
			if (unmatched[i]) {
				int first = i;
				while (i + 1 < unmatched.length && unmatched[i + 1]) {
					i++;
				}
				blocks.add(new BlockOfSectors(LBA + first, i - first + 1));
			}
		}
		return new BlockComparisonResult(blocks.toArray(new BlockOfSectors[0]));
	}

	private static boolean SectorsMatch(byte[] first, int firstOffset, byte[] second, int secondOffset) {
		return Arrays.equals(first, firstOffset, firstOffset + SECTOR_SIZE, second, secondOffset, secondOffset + SECTOR_SIZE);
	}

	public BlockComparisonResult Compare(CopyBuffer source, CopyBuffer target, BlockOfSectors block) {
		boolean[] unmatched = new boolean[(int) block.LBCount()];
		for (int i = 0; i < unmatched.length; i++) {
			unmatched[i] = !SectorsMatch(source.ByteData(), i * SECTOR_SIZE, target.ByteData(), i * SECTOR_SIZE);
		}
		return Collect(unmatched, block.LBA());
	}

	/**
	 * Each sector is compared with the one-sector pattern. For the LBA-number pattern the sector's
	 * LBA is written over the start of the pattern first.
	 */
	public BlockComparisonResult CompareBlockWithPattern(CopyBuffer disk, CopyBuffer pattern, boolean isLBAPattern, BlockOfSectors block) {
		boolean[] unmatched = new boolean[(int) block.LBCount()];
		byte[] expected = Arrays.copyOf(pattern.ByteData(), SECTOR_SIZE);
		for (int i = 0; i < unmatched.length; i++) {
			if (isLBAPattern) {
				Helper.ConvertLongToStringBytes(block.LBA() + i, expected);
			}
			unmatched[i] = !SectorsMatch(disk.ByteData(), i * SECTOR_SIZE, expected, 0);
		}
		return Collect(unmatched, block.LBA());
	}
}
