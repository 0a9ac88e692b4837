/*
 * Starts a unit, runs one command and stops the core. It then expects the open connection to fail
 * and both Port and Port + 1 to refuse new connections.
 */
package MeltaNix;

import org.junit.Test;

import java.io.IOException;
import java.net.ConnectException;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class UnitCoreStopTest {

	@Test
	public void StopClosesTheRoutersChannels() throws Exception {
		UnitClient.StartUnit(null);
		assertTrue(UnitCore.Instance().IsInitialized());

		try (UnitClient client = new UnitClient()) {
			client.Call("GetControllers", 0);
			UnitCore.Instance().Stop();

			assertThrows(IOException.class, () -> client.Call("GetControllers", 0));
		}
		assertThrows(ConnectException.class, () -> new UnitClient());
		assertThrows(ConnectException.class, () -> new UnitClient(UnitClient.Port + 1));
	}
}
