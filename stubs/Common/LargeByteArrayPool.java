// Stand-in for the Common library's LargeByteArrayPool: reuses the arrays that large packets are received into.
package Common;

import java.util.ArrayList;

public class LargeByteArrayPool {

	private static final int MAX_FREE_ARRAYS = 8;

	private static final ArrayList<byte[]> __FreeArrays = new ArrayList<>();

	/**
	 * A freed array of exactly this length, or a new one.
	 */
	public static synchronized byte[] Allocate(int length) {
		for (int i = 0; i < __FreeArrays.size(); i++) {
			if (__FreeArrays.get(i).length == length) {
				return __FreeArrays.remove(i);
			}
		}
		return new byte[length];
	}

	/**
	 * The array must not be used after it is freed.
	 */
	public static synchronized void Free(byte[] array) {
		if (__FreeArrays.size() < MAX_FREE_ARRAYS) {
			__FreeArrays.add(array);
		}
	}
}
