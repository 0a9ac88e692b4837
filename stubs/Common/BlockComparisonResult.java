// Stand-in for the Common library's BlockComparisonResult: the ranges of a block that did not match.
package Common;

public class BlockComparisonResult {

	private final BlockOfSectors[] __UnmatchedBlocks;

	public BlockComparisonResult(BlockOfSectors[] unmatchedBlocks) {
		__UnmatchedBlocks = unmatchedBlocks;
	}

	public BlockOfSectors[] UnmatchedBlocks() {
		return __UnmatchedBlocks;
	}
}
