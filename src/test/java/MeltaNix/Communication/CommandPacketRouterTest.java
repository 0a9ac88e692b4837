/*
 * Exercises the router over a real connection to a unit with no unreadable sectors. It covers the
 * controller listing, exception answers for a bad device index, bad arguments and an unknown name,
 * and GPIO routing. Each failing call is followed by a successful one to show that the connection
 * survives.
 */
package MeltaNix.Communication;

import ATADevices.Enums.MediaScanType;

import MeltaNix.UnitClient;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommandPacketRouterTest {

	@BeforeClass
	public static void StartUnit() throws Exception {
		UnitClient.StartUnit(null);
	}

	@Test
	public void ClientConnectsAndListsControllers() throws Exception {
		try (UnitClient client = new UnitClient()) {
			byte[] answer = client.Call("GetControllers", 0);
			// Read in the Fields layout for controllers: count, then a name and channel count per
			// controller.
			assertEquals(1, client.F.TakeIntegerBytes(answer));
			assertTrue(client.F.TakeString(answer).contains("SATA"));
			assertEquals(2, client.F.TakeIntegerBytes(answer));
		}
	}

	@Test
	public void WrongDeviceIndexIsAnsweredWithAnExceptionAndTheConnectionGoesOn() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// The bad index fails at device selection, before GetControllers runs.
			assertTrue(client.CallFailing("GetControllers", 5).contains("Wrong selection of channel"));
			client.Call("GetControllers", 1);
		}
	}

	@Test
	public void BadArgumentsAndUnknownCommandsAreAnsweredWithExceptions() throws Exception {
		try (UnitClient client = new UnitClient()) {
			assertTrue(client.CallFailing("MediaScanStart", 0, 100L, 10L, MediaScanType.Linear, 1000).contains("endLBA < startLBA"));
			assertTrue(client.CallFailing("NoSuchCommand", 0).contains("NoSuchCommand"));
			client.Call("GetControllers", 0);
		}
	}

	@Test
	public void GPIOCommandsGoToTheOtherRouter() throws Exception {
		try (UnitClient client = new UnitClient()) {
			// The answer's layout comes from the GPIO router, not from Fields.
			byte[] answer = client.Call("GPIOWrite", 0, 3, new byte[] {1, 2, 3, 4}, 2, 1000);
			assertEquals(3, client.F.TakeIntegerBytes(answer));
			assertArrayEquals(new byte[] {1, 2}, client.F.TakeByteArray(answer));
		}
	}
}
