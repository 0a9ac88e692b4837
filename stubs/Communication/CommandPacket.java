// Stand-in for the Communication library's CommandPacket: a command or answer with its parameters.
package Communication;

public class CommandPacket extends DataPacket {

	private final Object[] __Parameters;

	public CommandPacket(String commandName, Object[] parameters) {
		this(commandName, (byte) 0, (byte) 0, (byte) 0, false, parameters);
	}

	public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, Object[] parameters) {
		super(commandName, controllerIndex, channelIndex, deviceIndex, isException);
		__Parameters = parameters;
	}

	public Object[] Parameters() {
		return __Parameters;
	}
}
