// Stand-in for the Common library's native helpers: random fills.
package Common;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class Native {

	private static final SecureRandom __Random = new SecureRandom();

	/**
	 * Writes count random bytes from index 0 of the buffer.
	 */
	public static void FillRandomly(ByteBuffer buffer, int count) {
		byte[] bytes = new byte[count];
		__Random.nextBytes(bytes);
		buffer.put(0, bytes);
	}
}
