// Stand-in for the Communication library's IOtherCommandPacketRouter: answers the commands the unit's router hands on.
package Communication;

public interface IOtherCommandPacketRouter {

	CommandPacket ProcessCommand(CommandPacket command);
}
