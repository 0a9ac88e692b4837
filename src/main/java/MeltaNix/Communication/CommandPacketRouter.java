/*
 * Bridges TCP clients to the DrivesMediator. The constructor indexes the mediator's public methods
 * by name, binds both server sockets, and starts the sender thread and two accept threads. Each
 * command connection gets its own thread that reads one length-prefixed packet at a time and
 * dispatches it. GPIO names go to the other router and SwitchCompression goes to the sender. Every
 * other name is decoded, the addressed device is selected, the method is invoked by reflection,
 * and the result is written back, or an exception packet if anything throws. __Connections is both
 * the list of open sockets and the lock around the large-data stream, which SendToLargeChannel
 * writes and each large-data accept replaces.
 */
package MeltaNix.Communication;

import ATADevices.ATAController;
import ATADevices.ATAIdentifyStatusWithData;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.ByteArrayList;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.LargeByteArrayPool;
import Common.SCSIResultWithData;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommunicationClassMapping;
import Communication.DataPacket;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;

import MeltaNix.DrivesMediator;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Serves the operator's PC: command packets on unit.port, each named after the public
 * DrivesMediator method it calls, and blocks read in cache on unit.port + 1. Every packet on
 * either channel is a 4-byte little-endian length followed by the packet bytes.
 */
public class CommandPacketRouter {

    /**
     * Used when the unit.port system property is unset; large data then listens on 7701.
     */
    public static final int DEFAULT_PORT = 7700;

    private final DrivesMediator __Mediator;
    private final IOtherCommandPacketRouter __OtherRouter;
    /**
     * Keyed by name alone, so for an overloaded name only one method survives, and which one is
     * not fixed because getDeclaredMethods returns methods in no particular order.
     */
    private final HashMap<String, Method> __Commands;
    private final ServerSocket __CommandServer;
    private final ServerSocket __LargeDataServer;
    /**
     * Holds sockets from both servers so that Stop can close them; it is also the monitor that
     * guards __LargeDataStream.
     */
    private final ArrayList<Socket> __Connections;
    private final LargeDataSender __LargeDataSender;
    private final Thread __CommandChannel;
    private final Thread __LargeDataChannel;
    /**
     * Used only by the LargeDataSender thread, through SendToLargeChannel.
     */
    private final QuickCommandSerializer __LargeDataSerializer;
    /**
     * Null until the first large-data client connects, and swapped on each later connection; it is
     * only touched while holding the __Connections lock.
     */
    private DataOutputStream __LargeDataStream;

    /**
     * Throws TcpCommunicationException when either port cannot be bound; a null otherRouter is
     * accepted, and only GPIO commands use it.
     */
    public CommandPacketRouter(DrivesMediator mediator, IOtherCommandPacketRouter otherRouter) throws TcpCommunicationException {
        if (mediator == null) {
            throw new IllegalArgumentException("mediator");
        }

        __Mediator = mediator;
        __OtherRouter = otherRouter;
        __Commands = new HashMap<>();
        // Only methods declared on DrivesMediator itself are indexed; inherited public methods are
        // not reachable as commands.
        for (Method method : DrivesMediator.class.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                __Commands.put(method.getName(), method);
            }
        }

        // For example, -Dunit.port=8000 puts commands on 8000 and large data on 8001.
        int port = Integer.getInteger("unit.port", DEFAULT_PORT);
        try {
            __CommandServer = new ServerSocket(port);
            __LargeDataServer = new ServerSocket(port + 1);
        } catch (IOException e) {
            throw new TcpCommunicationException("Cannot listen on port " + port + " and " + (port + 1), e);
        }

        __Connections = new ArrayList<>();
        __LargeDataSerializer = new QuickCommandSerializer(new BinaryDataFormatter());
        __LargeDataSender = new LargeDataSender(this);
        __LargeDataSender.setDaemon(true);
        __LargeDataSender.start();

        // Unlike the connection and sender threads, these two are not marked daemon; Stop closes
        // their sockets and then joins them.
        __CommandChannel = new Thread(this::AcceptCommandConnections, "CommandChannel");
        __CommandChannel.start();
        __LargeDataChannel = new Thread(this::AcceptLargeDataConnections, "LargeDataChannel");
        __LargeDataChannel.start();
        AtolaLogger.WriteInfo("Listening for commands on port " + port + " and for large data on port " + (port + 1));
    }

    private void AcceptCommandConnections() {
        // Closing the server makes the blocked accept throw; the check below keeps that expected
        // exception out of the log, and this condition then ends the loop.
        while (!__CommandServer.isClosed()) {
            try {
                Socket socket = __CommandServer.accept();
                synchronized (__Connections) {
                    __Connections.add(socket);
                }
                // A daemon thread per client, so open connections do not hold the JVM up.
                Thread connection = new Thread(() -> Serve(socket), "CommandConnection " + socket.getRemoteSocketAddress());
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                if (!__CommandServer.isClosed()) {
                    AtolaLogger.WriteError(e);
                }
            }
        }
    }

    /**
     * Blocks go to the client that connected last.
     */
    private void AcceptLargeDataConnections() {
        while (!__LargeDataServer.isClosed()) {
            try {
                Socket socket = __LargeDataServer.accept();
                synchronized (__Connections) {
                    __Connections.add(socket);
                    // The previous large-data socket stays in __Connections for Stop to close, but
                    // receives no further blocks. Swapping under the same lock that
                    // SendToLargeChannel writes under means one block never goes partly to two
                    // clients.
                    __LargeDataStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                }
            } catch (IOException e) {
                if (!__LargeDataServer.isClosed()) {
                    AtolaLogger.WriteError(e);
                }
            }
        }
    }

    /**
     * One packet after another, each answered before the next is read. Each connection has its
     * own serializer, and its thread its own current device.
     */
    private void Serve(Socket socket) {
        QuickCommandSerializer serializer = new QuickCommandSerializer(new BinaryDataFormatter());
        // Try-with-resources on the parameter closes the socket on every exit from the loop.
        try (socket) {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // Called once per connection, before its first packet is read.
            __Mediator.OnConnectionEstablished();

            while (true) {
                int length;
                try {
                    // The prefix is little-endian while readInt reads big-endian, so the bytes are
                    // swapped: 10 00 00 00 would read as 0x10000000 and becomes 16.
                    length = Integer.reverseBytes(input.readInt());
                } catch (EOFException e) {
                    return;
                }
                // readFully fills the whole array, so the stream stays aligned only if Allocate
                // returns exactly length bytes.
                byte[] packet = LargeByteArrayPool.Allocate(length);
                input.readFully(packet);
                // Answer has written its reply before it returns, so replies go out in request
                // order on this connection.
                Answer(serializer, packet, output);
            }
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
        } finally {
            synchronized (__Connections) {
                __Connections.remove(socket);
            }
        }
    }

    private static void WritePacket(DataOutputStream output, ByteArrayList bytes) throws IOException {
        // Mirrors the reader's little-endian prefix. The flush is needed because the stream is
        // buffered; without it the reply could sit unsent while the client waits.
        output.writeInt(Integer.reverseBytes(bytes.Size()));
        bytes.WriteTo(output);
        output.flush();
    }

    private void Answer(QuickCommandSerializer serializer, byte[] packet, DataOutputStream output) throws IOException {
        // Only the command name and device address are read here; each branch decodes the
        // parameters itself.
        DataPacket base = serializer.Formatter().DeserializeBaseData(packet);
        ByteArrayList answer;
        Object result = null;

        try {
            // Any name starting with GPIO, such as GPIOWrite, skips device selection and the
            // mediator; the serializer's GPIO converters decode it and encode its answer.
            if (base.CommandName().startsWith("GPIO")) {
                answer = serializer.TransformToBytes(__OtherRouter.ProcessCommand(serializer.TransformBytesTGPIOCommand(packet)));
            } else if (base.CommandName().equals("SwitchCompression")) {
                // One parameter byte: 1 turns compression on, any other value turns it off.
                __LargeDataSender.SwitchCompression(serializer.Formatter().TakeByte(packet) == 1);
                answer = serializer.TransformToBytes(AnswerPacket(base, new Object[0]));
            } else {
                Method method = __Commands.get(base.CommandName());
                if (method == null) {
                    // Thrown into the catch below, so the client receives an exception packet and
                    // the connection carries on.
                    throw new UnsupportedOperationException("Unknown command " + base.CommandName());
                }

                CommandPacket command = Decode(serializer, method, packet);
                // Selection happens on this connection's thread right before the call. If the
                // indices are rejected here, the method never runs and the rejection becomes the
                // answer.
                __Mediator.SelectDevice(base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex());
                // result is declared outside the try so that the finally below can free a
                // CopyBuffer even when encoding or sending fails.
                result = method.invoke(__Mediator, Arguments(method, command));
                answer = Encode(serializer, base, result);
            }
        } catch (Exception e) {
            // Reflection wraps the mediator's own exceptions in InvocationTargetException;
            // unwrapping it sends the mediator's message, such as "endLBA < startLBA". toString
            // covers exceptions without a message.
            Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
            String message = (cause.getMessage() != null) ? cause.getMessage() : cause.toString();
            answer = serializer.TransformToBytes(new CommandPacket(base.CommandName(), base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex(), true, new Object[]{message}));
        }

        try {
            WritePacket(output, answer);
        } finally {
            // The sectors of a read answer are linked into it, so the buffer is freed once sent.
            if (result instanceof CopyBuffer) {
                CopyBufferManager.Instance().Free((CopyBuffer) result);
            }
        }
    }

    /**
     * Names listed here have a dedicated serializer decoder, and several names can share one
     * layout. Any other name is decoded from the base data alone when the method takes no
     * parameters, or otherwise by parameter type.
     */
    private CommandPacket Decode(QuickCommandSerializer serializer, Method method, byte[] packet) throws ClassNotFoundException {
        switch (method.getName()) {
            case "VerifySectors":
                return serializer.TransformBytesToVerifyCommand(packet);
            case "ReadSectorsTimeout":
                return serializer.TransformBytesToScsiReadTimeoutCommand(packet);
            case "ReadSectorsIgnoringDiskMode":
                return serializer.TransformBytesToScsiReadSectorsIgnoreDiskMode(packet);
            case "PlanReadingInCache":
                return serializer.TransformBytesToPlanReadInCacheCommand(packet);
            case "WriteSectors":
                return serializer.TransformBytesToScsiWriteCommand(packet);
            case "ReadStatus":
            case "ReadStatusImmediate":
            case "GetStatusForMonitor":
            case "Reset":
                return serializer.TransformBytesToOneOfReadStatusCommands(packet);
            case "ProcessATACommand":
                return serializer.TransformBytesToProcessAtaCommand(packet);
            case "CompareBlocks":
                return serializer.TransformBytesToCompareBlocksCommand(packet);
            case "EraseWithPattern":
                return serializer.TransformBytesToEraseWithPatternCommand(packet);
            case "CompareBlockWithPattern":
                return serializer.TransformBytesToCompareBlocksWithPattern(packet);
            case "EnableSignatureFinder":
            case "UpdateChecksumCalculationState":
            case "WriteSectorDirect":
                return serializer.TransformBytesToByteArrayCommand(packet);
            default:
                if (method.getParameterCount() == 0) {
                    return serializer.TransformBytesCommandWithoutParameters(packet);
                }
                return DecodeByParameterTypes(serializer.Formatter(), method, packet);
        }
    }

    /**
     * For commands the serializer has no decoder for: after the base data, the parameters in the
     * method's order, each read as its type.
     */
    private CommandPacket DecodeByParameterTypes(BinaryDataFormatter formatter, Method method, byte[] packet) throws ClassNotFoundException {
        // Builds parameters in the method's declared order, so reordering or adding a parameter on
        // DrivesMediator changes the wire layout for that command.
        DataPacket base = formatter.DeserializeBaseData(packet);
        Class<?>[] types = method.getParameterTypes();
        Object[] parameters = new Object[types.length];

        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == byte.class) {
                parameters[i] = formatter.TakeByte(packet);
            } else if (type == short.class) {
                parameters[i] = formatter.TakeShortBytes(packet);
            } else if (type == int.class) {
                parameters[i] = formatter.TakeIntegerBytes(packet);
            } else if (type == long.class || type == Long.class) {
                parameters[i] = formatter.TakeLongBytes(packet);
            } else if (type == boolean.class) {
                // Only the byte 1 is true; for example, 2 decodes as false.
                parameters[i] = formatter.TakeByte(packet) == 1;
            } else if (type == String.class) {
                parameters[i] = formatter.TakeString(packet);
            } else if (type == byte[].class) {
                parameters[i] = formatter.TakeByteArray(packet);
            } else if (type == EnumSet.class) {
                parameters[i] = TakeEnumSet(formatter, packet);
            } else if (type.isEnum()) {
                parameters[i] = formatter.TakeEnum(packet);
            } else {
                // One unsupported parameter fails the whole command, and the client receives it as
                // an exception answer.
                throw new UnsupportedOperationException(method.getName() + ": parameter type " + type.getName());
            }
        }

        // Keeps the client's IsException flag rather than forcing it to false.
        return new CommandPacket(base.CommandName(), base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex(), base.IsException(), parameters);
    }

    /**
     * An enum whose value is the set's constant names joined by ", ".
     */
    private static EnumSet TakeEnumSet(BinaryDataFormatter formatter, byte[] packet) throws ClassNotFoundException {
        // The first string names the enum type and is mapped to a Java class name; an unknown name
        // throws ClassNotFoundException, which becomes an exception answer.
        Class type = Class.forName(CommunicationClassMapping.JavaName(formatter.TakeString(packet)));
        EnumSet result = EnumSet.noneOf(type);
        // For example, "A, B" yields {A, B}. An empty string splits to one empty name, which is
        // skipped, giving an empty set; an unknown constant makes valueOf throw.
        for (String name : formatter.TakeString(packet).split(", ")) {
            if (!name.isEmpty()) {
                result.add(Enum.valueOf(type, name));
            }
        }
        return result;
    }

    /**
     * Decoders whose field order differs from the method's are mapped here.
     */
    private Object[] Arguments(Method method, CommandPacket command) {
        Object[] parameters = command.Parameters();
        switch (method.getName()) {
            case "ProcessATACommand":
                // Decoded as direction, registers, ready timeout, transfer size and, for ddOut,
                // data.
                return new Object[]{parameters[1], parameters.length > 4 ? parameters[4] : null, parameters[0], parameters[2], parameters[3]};
            case "PlanReadingInCache":
                // The client sends no value for the last parameter; the router appends its own
                // sender there.
                Object[] arguments = Arrays.copyOf(parameters, parameters.length + 1);
                arguments[parameters.length] = __LargeDataSender;
                return arguments;
            default:
                return parameters;
        }
    }

    private static CommandPacket AnswerPacket(DataPacket base, Object[] parameters) {
        return new CommandPacket(base.CommandName(), base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex(), false, parameters);
    }

    private ByteArrayList Encode(QuickCommandSerializer serializer, DataPacket base, Object result) {
        switch (base.CommandName()) {
            case "ReadSectorsTimeout":
            case "ReadSectorsIgnoringDiskMode":
                // The cast assumes the read methods return a CopyBuffer; anything else throws
                // ClassCastException, which becomes an exception answer.
                CopyBuffer buffer = (CopyBuffer) result;
                SCSIResultWithData readResult = buffer.Result();
                return serializer.TransformReadSectorsCommandToBytes(AnswerPacket(base, new Object[]{
                        (byte) readResult.SCSIResult().ordinal(),
                        readResult.BytesProcessed(),
                        readResult.LongResult(),
                        readResult.StatusRegister(),
                        readResult.ErrorRegister(),
                        buffer}));
            case "EraseWithPattern":
                SCSIResultWithData eraseResult = (SCSIResultWithData) result;
                // Only the result and the bytes processed are sent; the other SCSIResultWithData
                // fields are dropped.
                return serializer.TransformEraseWithPatternCommandToBytes(AnswerPacket(base, new Object[]{eraseResult.SCSIResult(), eraseResult.BytesProcessed()}));
            case "FlushDiskToDiskCopyModeState":
                return serializer.TransformFlushDiskToDiskCopyStateCommandToBytes(AnswerPacket(base, new Object[]{result}));
            case "MediaScanFlushResults":
                return serializer.TransformMediaScanFlushResultsCommandToBytes(AnswerPacket(base, new Object[]{result}));
            case "FlushSignatureFinderResults":
                return serializer.TransformFlushSignatureFinderResultsToBytes(AnswerPacket(base, new Object[]{result}));
            case "FlushComparingResults":
                return serializer.TransformFlushComparingResultsToBytes(AnswerPacket(base, new Object[]{result}));
            case "FlushCalculateHashResults":
                return serializer.TransformFlushCalculateHashResultsToBytes(AnswerPacket(base, new Object[]{result}));
            case "FlushFillEraserResults":
            case "FlushWritingResults":
                return serializer.TransformScsiResultsCommandToBytes(AnswerPacket(base, new Object[]{result}));
            default:
                return serializer.TransformToBytes(AnswerPacket(base, Fields(result)));
        }
    }

    /**
     * The answer's parameters: none for void (or a null result), the fields of the result types
     * below, otherwise the result itself.
     */
    private static Object[] Fields(Object result) {
        if (result == null) {
            return new Object[0];
        } else if (result instanceof ATAStatus) {
            ATAStatus status = (ATAStatus) result;
            return new Object[]{status.StatusByte(), status.ErrorByte()};
        } else if (result instanceof ATAResultWithData) {
            ATAResultWithData ataResult = (ATAResultWithData) result;
            return new Object[]{ataResult.Result(), ataResult.LBA(), ataResult.Time(), ataResult.Data()};
        } else if (result instanceof SCSIResultWithData) {
            SCSIResultWithData scsiResult = (SCSIResultWithData) result;
            return new Object[]{scsiResult.SCSIResult(), scsiResult.LongResult(), scsiResult.IntegerSubresult()};
        } else if (result instanceof ATAIdentifyStatusWithData) {
            ATAIdentifyStatusWithData identifyResult = (ATAIdentifyStatusWithData) result;
            return new Object[]{identifyResult.Status(), identifyResult.DeviceInfo()};
        } else if (result instanceof ATAController[]) {
            ATAController[] controllers = (ATAController[]) result;
            // One count, then a name and channel count per controller: one controller with two
            // channels gives {1, name, 2}.
            Object[] fields = new Object[1 + controllers.length * 2];
            fields[0] = controllers.length;
            for (int i = 0; i < controllers.length; i++) {
                fields[1 + i * 2] = controllers[i].FriendlyName();
                fields[2 + i * 2] = controllers[i].Channels().size();
            }
            return fields;
        }
        // Any other result, for example a byte[] or a boxed number, becomes the single parameter.
        return new Object[]{result};
    }

    /**
     * Sends a block as an "SLD" packet to the large-data client, if one is connected, and frees
     * its buffer.
     */
    void SendToLargeChannel(CommandPacket command) {
        Object[] parameters = command.Parameters();
        // The block's buffer is the packet's last parameter, and it is freed in every case: sent,
        // dropped because no client is connected, or failed.
        CopyBuffer buffer = (CopyBuffer) parameters[parameters.length - 1];
        try {
            synchronized (__Connections) {
                // With no large-data client yet, the block is dropped.
                if (__LargeDataStream != null) {
                    WritePacket(__LargeDataStream, __LargeDataSerializer.TransformToBytes(command));
                }
            }
        } catch (IOException e) {
            // A failed write is only logged; the broken stream stays current until another client
            // connects.
            AtolaLogger.WriteError(e);
        } finally {
            CopyBufferManager.Instance().Free(buffer);
        }
    }

    /**
     * Closes both channels and every connection. The sender, a daemon, ends at its next wake-up.
     */
    public void Stop() {
        // The sender is stopped first so that no new block is queued while the channels close.
        __LargeDataSender.Stop();
        try {
            // Closing each server makes its accept thread's blocked accept throw, which ends its
            // loop.
            __CommandServer.close();
            __LargeDataServer.close();
            // A port stays open until the accept blocked on it has returned.
            __CommandChannel.join();
            __LargeDataChannel.join();
            // Serve threads whose reads fail here wait on this same lock to remove their socket,
            // so the list does not change during the loop.
            synchronized (__Connections) {
                for (Socket socket : __Connections) {
                    socket.close();
                }
            }
        } catch (IOException | InterruptedException e) {
            AtolaLogger.WriteError(e);
        }
    }
}
