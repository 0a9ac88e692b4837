// Stand-in for the Common library's ByteArrayList: builds an outgoing packet, with a copy buffer linked at its end.
package Common;

import Common.Buffers.CopyBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayList {

	private final ByteArrayOutputStream __Bytes;
	private CopyBuffer __LinkedBuffer;

	/**
	 * The size is the expected length; the list grows past it when needed.
	 */
	public ByteArrayList(int size, boolean isExactSize) {
		__Bytes = new ByteArrayOutputStream(size);
	}

	public void Add(byte[] bytes) {
		__Bytes.write(bytes, 0, bytes.length);
	}

	public void Add(byte value) {
		__Bytes.write(value);
	}

	/**
	 * The buffer's data is written out after everything added, without being copied here.
	 */
	public void Link(CopyBuffer buffer) {
		__LinkedBuffer = buffer;
	}

	public int Size() {
		return __Bytes.size() + (__LinkedBuffer == null ? 0 : __LinkedBuffer.DataSize());
	}

	public void WriteTo(OutputStream stream) throws IOException {
		__Bytes.writeTo(stream);
		if (__LinkedBuffer != null) {
			stream.write(__LinkedBuffer.ByteData(), 0, __LinkedBuffer.DataSize());
		}
	}
}
