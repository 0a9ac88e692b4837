package MeltaNix;

import Communication.Tcp.TcpCommunicationException;

import GPIO.LoopbackGPIOBoard;

/**
 * Starts the unit on the drives DeviceRecognizer finds, with the GPIO board's router, and stops
 * it on shutdown.
 */
public class Program {

	public static void main(String[] args) throws TcpCommunicationException {
		DrivesMediator mediator = new DrivesMediator();
		UnitCore.Instance().Initialize(mediator, new LoopbackGPIOBoard());

		Runtime.getRuntime().addShutdownHook(new Thread(() -> UnitCore.Instance().Stop()));
	}
}
