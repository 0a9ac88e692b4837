// Stand-in for the Common library's BlockOfSectors: a range of sectors, equal by LBA and count, used as a key.
package Common;

public class BlockOfSectors extends Block {

	public BlockOfSectors(long LBA, long LBCount) {
		super(LBA, LBCount);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BlockOfSectors && ((BlockOfSectors) other).LBA() == LBA() && ((BlockOfSectors) other).LBCount() == LBCount();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(LBA()) * 31 + Long.hashCode(LBCount());
	}
}
