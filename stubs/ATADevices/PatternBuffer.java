// Stand-in for the ATADevices library's PatternBuffer: the fill buffer and what it was filled with.
package ATADevices;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import java.util.Arrays;

public class PatternBuffer {
	private final CopyBuffer __Buffer;
	private FillType __FillType;
	private String __Pattern;

	public PatternBuffer(int sizeBytes) {
		__Buffer = new CopyBuffer(sizeBytes);
		__Buffer.SetStaticByteBufferType();
	}

	public CopyBuffer Buffer() {
		return __Buffer;
	}

	public FillType FillType() {
		return __FillType;
	}

	public String Pattern() {
		return __Pattern;
	}

	public void SetPatternType(FillType fillType, String pattern) {
		__FillType = fillType;
		__Pattern = pattern;
	}

	/**
	 * The buffer's ByteData and ByteBuffer share one array: there is nothing to copy.
	 */
	public void CopyByteDataToByteBuffer() {
	}

	public void Clear() {
		Arrays.fill(__Buffer.ByteData(), (byte) 0);
		__FillType = null;
		__Pattern = null;
	}
}
