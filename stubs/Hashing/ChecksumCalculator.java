// Stand-in for the Hashing library's ChecksumCalculator: a thread that hashes each block handed to it.
package Hashing;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.encoders.Hex;

public class ChecksumCalculator extends Thread {

	private static final long WAIT_STEP = 10;

	private final Digest __Digest;
	private final Object __Monitor;
	private byte[] __PendingData;
	private int __PendingSize;
	private CopyBuffer __PendingBuffer;
	private volatile boolean __Stopped;
	private String __Checksum;

	public ChecksumCalculator(int calculatorIndex, HashType hashType, Object monitor) {
		super("ChecksumCalculator - " + calculatorIndex);
		setDaemon(true);
		__Digest = hashType.NewDigest();
		__Monitor = monitor;
	}

	@Override
	public void run() {
		while (true) {
			synchronized (__Monitor) {
				// Waits in short steps: other threads notify the same monitor.
				while (__PendingData == null && !__Stopped) {
					try {
						__Monitor.wait(WAIT_STEP);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (__PendingData == null) {
					return;
				}
				__Digest.update(__PendingData, 0, __PendingSize);
				if (__PendingBuffer != null) {
					CopyBufferManager.Instance().Free(__PendingBuffer);
				}
				__PendingData = null;
				__PendingBuffer = null;
				__Monitor.notifyAll();
			}
		}
	}

	/**
	 * Returns once the block handed over last is hashed, or at once when stopped.
	 */
	public void WaitForHashCalculation() {
		synchronized (__Monitor) {
			while (__PendingData != null && !__Stopped) {
				try {
					__Monitor.wait(WAIT_STEP);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * The buffer is freed to CopyBufferManager once hashed.
	 */
	public void Update(CopyBuffer buffer, int size) {
		synchronized (__Monitor) {
			__PendingBuffer = buffer;
			__PendingData = buffer.ByteData();
			__PendingSize = size;
		}
	}

	public void Update(byte[] data, int size) {
		synchronized (__Monitor) {
			__PendingData = data;
			__PendingSize = size;
		}
	}

	/**
	 * Finishes the digest on the first call; later calls give the same hex string.
	 */
	public String GetChecksum() {
		synchronized (__Monitor) {
			if (__Checksum == null) {
				byte[] hash = new byte[__Digest.getDigestSize()];
				__Digest.doFinal(hash, 0);
				__Checksum = Hex.toHexString(hash);
			}
			return __Checksum;
		}
	}

	public void Stop() {
		__Stopped = true;
	}
}
