// Stand-in for the Common library's Block: a range of sectors.
package Common;

public class Block {

	private final long __LBA;
	private final long __LBCount;

	public Block(long LBA, long LBCount) {
		__LBA = LBA;
		__LBCount = LBCount;
	}

	public long LBA() {
		return __LBA;
	}

	public long LBCount() {
		return __LBCount;
	}
}
