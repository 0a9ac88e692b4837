// Stand-in for the Common library's CopyBuffer: a data buffer with the result of the read that filled it.
package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class CopyBuffer {

	private final byte[] __Data;
	private final ByteBuffer __ByteBuffer;
	private int __DataSize;
	private SCSIResultWithData __Result;
	private boolean __IsStatic;
	private boolean __IsCompressed;

	public CopyBuffer(int sizeBytes) {
		__Data = new byte[sizeBytes];
		__ByteBuffer = ByteBuffer.wrap(__Data);
		__DataSize = sizeBytes;
	}

	/**
	 * A buffer that carries only a result and no data.
	 */
	public CopyBuffer(SCSIResultWithData result) {
		this(0);
		__Result = result;
	}

	public SCSIResultWithData Result() {
		return __Result;
	}

	public void SetResult(SCSIResultWithData result) {
		__Result = result;
	}

	/**
	 * Shares its array with ByteData().
	 */
	public ByteBuffer ByteBuffer() {
		return __ByteBuffer;
	}

	public byte[] ByteData() {
		return __Data;
	}

	public int DataSize() {
		return __DataSize;
	}

	public void SetDataSize(int dataSize) {
		__DataSize = dataSize;
	}

	public boolean IsStaticByteBuffer() {
		return __IsStatic;
	}

	public void SetStaticByteBufferType() {
		__IsStatic = true;
	}

	public boolean IsByteBufferCompressed() {
		return __IsCompressed;
	}

	void SetCompressed() {
		__IsCompressed = true;
	}
}
