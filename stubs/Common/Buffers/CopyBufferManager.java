// Stand-in for the Common library's CopyBufferManager: the pool of static copy buffers that reads fill.
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.util.ArrayList;
import java.util.zip.Deflater;

public class CopyBufferManager {

	private static final CopyBufferManager __Instance = new CopyBufferManager();

	private final ArrayList<CopyBuffer> __FreeBuffers = new ArrayList<>();
	private int __BufferCount;
	private int __BufferSize;

	public static CopyBufferManager Instance() {
		return __Instance;
	}

	/**
	 * Makes bufferCount free buffers of bufferSize bytes. At most that many are kept once freed.
	 */
	public synchronized void Configure(int bufferCount, int bufferSize) {
		__BufferCount = bufferCount;
		__BufferSize = bufferSize;
		__FreeBuffers.clear();
		for (int i = 0; i < bufferCount; i++) {
			__FreeBuffers.add(NewBuffer(bufferSize));
		}
	}

	private CopyBuffer NewBuffer(int sizeBytes) {
		CopyBuffer buffer = new CopyBuffer(sizeBytes);
		buffer.SetStaticByteBufferType();
		return buffer;
	}

	/**
	 * A free buffer when one is large enough, otherwise a new one.
	 */
	public synchronized CopyBuffer Allocate(int sizeBytes) {
		CopyBuffer buffer = null;
		for (int i = 0; i < __FreeBuffers.size() && buffer == null; i++) {
			if (__FreeBuffers.get(i).ByteData().length >= sizeBytes) {
				buffer = __FreeBuffers.remove(i);
			}
		}
		if (buffer == null) {
			buffer = NewBuffer(Math.max(sizeBytes, __BufferSize));
		}
		buffer.SetDataSize(sizeBytes);
		buffer.SetResult(null);
		return buffer;
	}

	public synchronized void Free(CopyBuffer buffer) {
		boolean poolable = buffer.IsStaticByteBuffer() && !buffer.IsByteBufferCompressed() && buffer.ByteData().length >= __BufferSize;
		if (poolable && __FreeBuffers.size() < __BufferCount && !__FreeBuffers.contains(buffer)) {
			__FreeBuffers.add(buffer);
		}
	}

	/**
	 * Deflates (zlib) the source's data into a new buffer that carries the source's result.
	 */
	public CopyBuffer AllocateCompressedBuffer(CopyBuffer source) throws CopyBufferAllocationException {
		try {
			Deflater deflater = new Deflater();
			deflater.setInput(source.ByteData(), 0, source.DataSize());
			deflater.finish();
			byte[] output = new byte[source.DataSize() + source.DataSize() / 1000 + 64];
			int size = deflater.deflate(output);
			deflater.end();

			CopyBuffer compressed = NewBuffer(size);
			System.arraycopy(output, 0, compressed.ByteData(), 0, size);
			compressed.SetResult(source.Result());
			compressed.SetCompressed();
			return compressed;
		} catch (OutOfMemoryError e) {
			throw new CopyBufferAllocationException("AllocateCompressedBuffer", e);
		}
	}
}
