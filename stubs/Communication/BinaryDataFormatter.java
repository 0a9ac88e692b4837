// Stand-in for the Communication library's BinaryDataFormatter: the wire codec, little-endian, with one read cursor.
package Communication;

import Common.ByteArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encodes numbers, boxed primitives, length-prefixed names and enums as little-endian byte arrays,
 * and decodes the same layouts with Take methods that share one cursor. DeserializeBaseData sets
 * the cursor to zero, and each Take advances it by what it read, so fields must be taken in the
 * order they were written. Example: SerializeName("AB") gives 02 00 00 00 41 42.
 */
public class BinaryDataFormatter {

	private int __Cursor;

	private static ByteBuffer Allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private ByteBuffer Take(byte[] data, int size) {
		ByteBuffer result = ByteBuffer.wrap(data, __Cursor, size).order(ByteOrder.LITTLE_ENDIAN);
		__Cursor += size;
		return result;
	}

	public byte[] Serialize(int value) {
		return Allocate(4).putInt(value).array();
	}

	public byte[] Serialize(long value) {
		return Allocate(8).putLong(value).array();
	}

	/**
	 * Boxed numbers and booleans, by their runtime type.
	 */
	public byte[] Serialize(Object value) {
		if (value instanceof Integer) {
			return Serialize((int) (Integer) value);
		} else if (value instanceof Long) {
			return Serialize((long) (Long) value);
		} else if (value instanceof Short) {
			return Allocate(2).putShort((Short) value).array();
		} else if (value instanceof Byte) {
			return new byte[] {(Byte) value};
		} else if (value instanceof Boolean) {
			return new byte[] {(byte) ((Boolean) value ? 1 : 0)};
		} else if (value instanceof Float) {
			return Allocate(4).putFloat((Float) value).array();
		} else if (value instanceof Double) {
			return Allocate(8).putDouble((Double) value).array();
		}
		throw new UnsupportedOperationException("Serialize: " + value.getClass());
	}

	/**
	 * The type's mapped name, then the constant's name.
	 */
	public byte[] Serialize(Enum value, Class type) {
		byte[] typeName = SerializeName(CommunicationClassMapping.RemoteName(type.getCanonicalName()));
		byte[] valueName = SerializeName(value.toString());
		return Allocate(typeName.length + valueName.length).put(typeName).put(valueName).array();
	}

	/**
	 * A 4-byte length, then one byte per char.
	 */
	public byte[] SerializeName(String name) {
		return Allocate(4 + name.length()).putInt(name.length()).put(name.getBytes(StandardCharsets.ISO_8859_1)).array();
	}

	public void SerializeBaseData(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, ByteArrayList result) {
		result.Add(SerializeName(commandName));
		result.Add(controllerIndex);
		result.Add(channelIndex);
		result.Add(deviceIndex);
		result.Add((byte) (isException ? 1 : 0));
	}

	/**
	 * Starts the read cursor at the beginning of the array.
	 */
	public DataPacket DeserializeBaseData(byte[] data) {
		__Cursor = 0;
		String commandName = TakeString(data);
		return new DataPacket(commandName, TakeByte(data), TakeByte(data), TakeByte(data), TakeByte(data) == 1);
	}

	public byte TakeByte(byte[] data) {
		return data[__Cursor++];
	}

	public short TakeShortBytes(byte[] data) {
		return Take(data, 2).getShort();
	}

	public int TakeIntegerBytes(byte[] data) {
		return Take(data, 4).getInt();
	}

	public long TakeLongBytes(byte[] data) {
		return Take(data, 8).getLong();
	}

	public String TakeString(byte[] data) {
		int length = TakeIntegerBytes(data);
		String result = new String(data, __Cursor, length, StandardCharsets.ISO_8859_1);
		__Cursor += length;
		return result;
	}

	public byte[] TakeByteArray(byte[] data) {
		int length = TakeIntegerBytes(data);
		byte[] result = Arrays.copyOfRange(data, __Cursor, __Cursor + length);
		__Cursor += length;
		return result;
	}

	/**
	 * Reads into the given reused array, which must hold the received length.
	 */
	public byte[] TakeByteArray(byte[] data, byte[] destination) {
		int length = TakeIntegerBytes(data);
		System.arraycopy(data, __Cursor, destination, 0, length);
		__Cursor += length;
		return destination;
	}

	/**
	 * The type's name is mapped back to its Java class.
	 */
	public Object TakeEnum(byte[] data) throws ClassNotFoundException {
		Class type = Class.forName(CommunicationClassMapping.JavaName(TakeString(data)));
		return Enum.valueOf(type, TakeString(data));
	}
}
