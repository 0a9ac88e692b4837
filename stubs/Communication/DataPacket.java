// Stand-in for the Communication library's DataPacket: the base data of a received packet.
package Communication;

/**
 * Holds a packet's command name, three indexes and exception flag, fixed at construction.
 */
public class DataPacket {

	private final String __CommandName;
	private final byte __ControllerIndex;
	private final byte __ChannelIndex;
	private final byte __DeviceIndex;
	private final boolean __IsException;

	public DataPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException) {
		__CommandName = commandName;
		__ControllerIndex = controllerIndex;
		__ChannelIndex = channelIndex;
		__DeviceIndex = deviceIndex;
		__IsException = isException;
	}

	public String CommandName() {
		return __CommandName;
	}

	public byte ControllerIndex() {
		return __ControllerIndex;
	}

	public byte ChannelIndex() {
		return __ChannelIndex;
	}

	public byte DeviceIndex() {
		return __DeviceIndex;
	}

	public boolean IsException() {
		return __IsException;
	}
}
