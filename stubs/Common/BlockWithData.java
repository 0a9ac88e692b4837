// Stand-in for the Common library's BlockWithData: a range of sectors with the data to write there.
package Common;

public class BlockWithData extends Block {

	private final int __BytesPerLB;
	private final byte[] __Data;

	public BlockWithData(long LBA, long LBCount, int bytesPerLB, byte[] data) {
		super(LBA, LBCount);
		__BytesPerLB = bytesPerLB;
		__Data = data;
	}

	public int BytesPerLB() {
		return __BytesPerLB;
	}

	public byte[] GetData() {
		return __Data;
	}
}
