package MeltaNix;

import Common.ByteArrayList;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;

import MeltaNix.Communication.QuickCommandSerializer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the unit the way Program does, on two temporary images and a free port, and talks to it
 * as the operator's PC does. Each test class runs in its own JVM, so each starts its own unit.
 */
public class UnitClient implements Closeable {

	public static final int SECTORS = 8192;

	public static File Source;
	public static File Target;
	public static int Port;

	private final Socket __Socket;
	private final DataInputStream __Input;
	private final DataOutputStream __Output;
	private final QuickCommandSerializer __Serializer;
	/**
	 * Reads the fields of the last answer, after its base data.
	 */
	public final BinaryDataFormatter F;
	private DataPacket __LastAnswer;

	/**
	 * The source image holds random bytes, the target zeros. unreadable is the unit.unreadable
	 * setting, or null.
	 */
	public static void StartUnit(String unreadable) throws Exception {
		File folder = Files.createTempDirectory("unit").toFile();
		Source = new File(folder, "source.img");
		Target = new File(folder, "target.img");
		byte[] data = new byte[SECTORS * 512];
		new Random(1).nextBytes(data);
		Files.write(Source.toPath(), data);
		Files.write(Target.toPath(), new byte[SECTORS * 512]);

		System.setProperty("unit.disks", Source + "," + Target);
		if (unreadable != null) {
			System.setProperty("unit.unreadable", unreadable);
		}
		System.setProperty("unit.port", Integer.toString(FreePortPair()));
		Port = Integer.getInteger("unit.port");

		Program.main(new String[0]);
	}

	private static int FreePortPair() throws IOException {
		while (true) {
			try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
				return first.getLocalPort();
			} catch (IOException e) {
				// the next port is taken: try another pair
			}
		}
	}

	public UnitClient() throws IOException {
		this(Port);
	}

	public UnitClient(int port) throws IOException {
		__Socket = new Socket("127.0.0.1", port);
		__Socket.setSoTimeout(60000);
		__Input = new DataInputStream(__Socket.getInputStream());
		__Output = new DataOutputStream(new BufferedOutputStream(__Socket.getOutputStream()));
		__Serializer = new QuickCommandSerializer(new BinaryDataFormatter());
		F = __Serializer.Formatter();
	}

	public void SetTimeout(int milliseconds) throws IOException {
		__Socket.setSoTimeout(milliseconds);
	}

	public byte[] ReadPacket() throws IOException {
		byte[] packet = new byte[Integer.reverseBytes(__Input.readInt())];
		__Input.readFully(packet);
		return packet;
	}

	/**
	 * Sends the command to the master drive of the port's channel and returns the answer, with F's
	 * cursor after its base data.
	 */
	public byte[] Send(String name, int port, Object... parameters) throws IOException {
		ByteArrayList bytes = __Serializer.TransformToBytes(new CommandPacket(name, (byte) 0, (byte) port, (byte) 0, false, parameters));
		__Output.writeInt(Integer.reverseBytes(bytes.Size()));
		bytes.WriteTo(__Output);
		__Output.flush();

		byte[] answer = ReadPacket();
		__LastAnswer = F.DeserializeBaseData(answer);
		assertEquals(name, __LastAnswer.CommandName());
		assertEquals(port, __LastAnswer.ChannelIndex());
		return answer;
	}

	/**
	 * The answer of a command that must succeed.
	 */
	public byte[] Call(String name, int port, Object... parameters) throws IOException {
		byte[] answer = Send(name, port, parameters);
		if (__LastAnswer.IsException()) {
			throw new AssertionError(name + " failed: " + F.TakeString(answer));
		}
		return answer;
	}

	/**
	 * The message of a command that must fail.
	 */
	public String CallFailing(String name, int port, Object... parameters) throws IOException {
		byte[] answer = Send(name, port, parameters);
		assertTrue(name + " must fail", __LastAnswer.IsException());
		return F.TakeString(answer);
	}

	@Override
	public void close() throws IOException {
		__Socket.close();
	}
}
