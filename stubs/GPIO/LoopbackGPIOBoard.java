// Stand-in for the unit's GPIO board: a loopback board that answers each command with its endpoint and the bytes it was sent.
package GPIO;

import Communication.CommandPacket;
import Communication.IOtherCommandPacketRouter;

import java.util.Arrays;

public class LoopbackGPIOBoard implements IOtherCommandPacketRouter {

	/**
	 * The command's parameters are endpoint, bytes, size and timeout; the answer holds the
	 * endpoint and the first size bytes.
	 */
	@Override
	public CommandPacket ProcessCommand(CommandPacket command) {
		Object[] parameters = command.Parameters();
		byte[] bytes = Arrays.copyOf((byte[]) parameters[1], (int) parameters[2]);
		return new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), false, new Object[] {parameters[0], bytes});
	}
}
