/*
 * Converts device-control commands between CommandPacket objects and the binary wire format, using
 * a BinaryDataFormatter for every primitive. Outgoing packets start with the base data (command
 * name, controller, channel and device indexes, exception flag). Generic packets then carry a
 * type-driven parameter list, and the specialised result packets carry fixed layouts. Incoming
 * byte arrays are decoded by per-command TransformBytesTo methods. Each one calls
 * DeserializeBaseData first and then the formatter's Take methods in a fixed order, which must
 * match the order the sender wrote the fields. The formatter is shared by every method, so field
 * order on both sides is the contract that keeps packets readable.
 */
package MeltaNix.Communication;

import ATADevices.ATARegisters;
import ATADevices.Enums.DataDirection;
import ATADevices.Enums.IOMode;
import ATADevices.IntermediateResult;
import ATADevices.SCSIWritingResultSet;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.ByteArrayList;
import Common.Enums.ATAResult;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.LargeByteArrayPool;
import Common.SCSIResultWithData;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;
import Communication.IQuickCommandSerializer;

import atadevices.Enums.ATADeviceLocation;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;

/**
 * Stateless apart from the formatter and three preallocated GPIO read buffers, all of which every
 * call on one instance shares.
 */
public class QuickCommandSerializer implements IQuickCommandSerializer {

    public static final int DEFAULT_BYTE_LIST_SIZE = 512;

    //region vars
    protected BinaryDataFormatter __Formatter;
    /**
     * Target array for GPIO packets shorter than 200 bytes in total.
     */
    protected final byte[] __GPIOReadBuffer;
    /**
     * Target array for GPIO packets of 200 to 1299 bytes.
     */
    protected final byte[] __GPIOReadMeasure1024Buffer;
    /**
     * Target array for GPIO packets of 1300 bytes or more.
     */
    protected final byte[] __GPIOReadMeasure1600Buffer;
    //endregion

    //region constructors
    public QuickCommandSerializer(BinaryDataFormatter formatter) {
        // A serializer cannot work without a formatter, so a null one is rejected here rather than
        // failing on first use.
        if (formatter == null) {
            throw new IllegalArgumentException("formatter");
        }

        __Formatter = formatter;
        // The GPIO buffers are allocated once per instance, so TransformBytesTGPIOCommand reuses
        // the same arrays on every call instead of allocating per packet.
        __GPIOReadBuffer = new byte[16];
        __GPIOReadMeasure1024Buffer = new byte[1024];
        __GPIOReadMeasure1600Buffer = new byte[1600];
    }
    //endregion

    //region methods
    protected int CalculateSizeOfReadSectorsCommand(CommandPacket command) {
        // The exact byte count of a read-sectors reply without the linked data buffer, so it adds
        // 19 bytes to the base data. For command name "ReadSectors" (11 chars) the base is 4+11+4
        // = 19, giving 38. The field order here must match TransformReadSectorsCommandToBytes.
        int size = this.CalculateBaseDataSize(command);
        ++size; //scsi result
        size += 4; //bytes processed
        size += 8; //long result
        size++; //status
        size++; //error
        size += 4; //buffer data size

        return size;
    }

    protected int CalculateBaseDataSize(CommandPacket command) {
        // A 4-byte length prefix, the name, and four one-byte fields. For example "Verify" gives
        // 4+6+1+1+1+1 = 14. The name is counted in chars from String.length(), so it equals the
        // byte count only if the formatter writes one byte per char.
        int size =
                4 + //command name length
                        command.CommandName().length() + //command name
                        1 + //controller index
                        1 + //channel index
                        1 + //device index
                        1 //isException
                ;

        return size;
    }

    protected int CalculateSizeInBytes(CommandPacket command) {
        // Predicts the serialized size of a generic command so TransformToBytes can size its
        // ByteArrayList up front. Each branch mirrors the byte layout SerializeParameters produces
        // for that type. A null parameter throws NullPointerException at getClass.
        int size = this.CalculateBaseDataSize(command);

        for (Object param : command.Parameters()) {
            Class type = param.getClass();
            if (type.isArray()) {
                Class elementType = type.getComponentType();
                if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType) {
                    // A byte array is a 4-byte length followed by its raw bytes, so new byte[10]
                    // adds 14.
                    size += 4; //size of dimension
                    size += ((byte[]) param).length;
                } else if (Long.class.isAssignableFrom(elementType) || long.class == elementType) {
                    // A long array counts 8 bytes per element after the 4-byte count, so long[3]
                    // adds 4+24 = 28.
                    size += 4; //size of dimension
                    size += ((long[]) param).length * 8;
                } else {
                    throw new UnsupportedOperationException("SerializeParameters: " +
                            type.toString() + ", element type " + elementType.toString());
                }
            } else if (CopyBuffer.class.isAssignableFrom(type)) {
                // A CopyBuffer is linked into the list rather than copied, so its data adds
                // nothing to the preallocated size.
                continue; //for byte buffer we need to use link method
            } else if (String.class.isAssignableFrom(type)) {
                // Strings are a 4-byte length plus one byte per char.
                size += 4; //size of length
                size += ((String) param).length(); //size of bytes
            } else if (Enum.class.isAssignableFrom(type) || type.isEnum()) {
                // Enums are written with their type name, so their size depends on both names; see
                // GetEnumSize.
                size += this.GetEnumSize(type, param);
            } else if (Integer.class.isAssignableFrom(type) || int.class == type) {
                size += 4;
            } else if (Byte.class.isAssignableFrom(type) || byte.class == type) {
                ++size;
            } else if (Short.class.isAssignableFrom(type)) {
                size += 2;
            } else if (Long.class.isAssignableFrom(type) || long.class == type) {
                size += 8;
            } else if (Boolean.class.isAssignableFrom(type) || boolean.class == type) {
                ++size;
            } else if (Date.class.isAssignableFrom(type)) {
                // Date and BigDecimal can be serialized by SerializeParameters but have no size
                // rule here, so a generic command carrying them fails in TransformToBytes before
                // anything is written.
                throw new UnsupportedOperationException("CalculateSizeInBytes: Date");
            } else if (BigDecimal.class.isAssignableFrom(type)) {
                throw new UnsupportedOperationException("CalculateSizeInBytes: Bigdecimal");
            } else if (Float.class.isAssignableFrom(type) || float.class == type) {
                size += 4;
            } else if (Double.class.isAssignableFrom(type) || double.class == type) {
                size += 8;
            } else {
                throw new UnsupportedOperationException("SerializeParameters: " + type.toString());
            }
        }

        return size;
    }

    protected ATADeviceLocation ConvertByteToATADeviceLocation(byte locationByte) {
        // Only 0 means master. Every other byte value, including negative ones, maps to slave, so
        // this never throws on out-of-range input.
        return locationByte == 0 ? ATADeviceLocation.dlMaster : ATADeviceLocation.dlSlave;
    }

    protected int GetEnumSize(Class type, Object param) {
        // An enum is encoded as two length-prefixed strings: the canonical type name and the
        // constant's toString text. For ATADeviceLocation.dlMaster, whose canonical name has 34
        // chars, this gives 4+34+4+8 = 50 if toString returns the constant name.
        int enumSize = 0;
        String typeName = type.getCanonicalName(), stringEnum = ((Enum) param).toString();

        enumSize += 4;
        enumSize += typeName.length();

        enumSize += 4;
        enumSize += stringEnum.length();
        return enumSize;
    }

    /**
     * Appends each parameter to the list in array order, choosing the encoding from the runtime
     * type. The receiver must decode with Take calls in the same order.
     */
    protected void SerializeParameters(Object[] parameters, ByteArrayList result) {
        if (parameters == null) {
            throw new IllegalArgumentException("parameters");
        } else if (result == null) {
            throw new IllegalArgumentException("result");
        }

        byte[] bytes;
        byte[] sizeBytes;
        // Index of the current parameter, used only to check that a CopyBuffer is the final
        // element.
        int c = 0;
        long[] longArray;
        byte[] longInBytes;
        for (Object param : parameters) {
            // Reset each pass so branches that write their own output, such as CopyBuffer, leave
            // nothing for the common Add below.
            bytes = null;
            Class type = param.getClass();
            if (type.isArray()) {
                Class elementType = type.getComponentType();
                if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType) {
                    // The prefix is the element count, which for a byte array equals the byte
                    // count.
                    sizeBytes = __Formatter.Serialize(((byte[]) param).length);
                    result.Add(sizeBytes);
                    bytes = (byte[]) param;
                } else if (Long.class.isAssignableFrom(elementType) || long.class == elementType) {
                    longArray = (long[]) param;
                    // For long arrays the prefix is the element count, not the byte count:
                    // long[]{a, b} writes 2, then 16 data bytes.
                    sizeBytes = __Formatter.Serialize(longArray.length);
                    result.Add(sizeBytes);
                    bytes = new byte[longArray.length * 8];

                    for (int i = 0; i < longArray.length; i++) {
                        longInBytes = __Formatter.Serialize(longArray[i]);
                        // Exactly 8 bytes are taken from each serialized long, so each element
                        // occupies a fixed 8-byte slot at offset i*8.
                        System.arraycopy(longInBytes, 0, bytes, i * 8, 8);
                    }
                } else {
                    throw new UnsupportedOperationException("SerializeParameters: " +
                            type.toString() + ", element type " + elementType.toString());
                }
            } else if (CopyBuffer.class.isAssignableFrom(type)) {
                // A linked buffer must end the packet, since anything added after the link would
                // come after its data. Checking the index guarantees that no further parameter is
                // appended.
                if (c != parameters.length - 1) {
                    throw new UnsupportedOperationException("CopyBuffer can only be the last parameter");
                }

                CopyBuffer buffer = (CopyBuffer) param;
                // Only a static byte buffer may be linked; any other CopyBuffer is refused before
                // its size is written.
                if (!buffer.IsStaticByteBuffer()) {
                    throw new UnsupportedOperationException("CopyBuffer must be static");
                }

                sizeBytes = __Formatter.Serialize(buffer.DataSize());
                result.Add(sizeBytes);
                // The data is linked after its size prefix, and bytes stays null so nothing more
                // is added for this parameter.
                result.Link(buffer);
            } else if (String.class.isAssignableFrom(type)) {
                bytes = __Formatter.SerializeName((String) param);
            } else if (Enum.class.isAssignableFrom(type) || type.isEnum()) {
                // The enum's class is passed along so the formatter can write the type name that
                // GetEnumSize accounts for.
                bytes = __Formatter.Serialize((Enum) param, type);
            } else if (Character.class.isAssignableFrom(type) || char.class == type) {
                bytes = __Formatter.Serialize((Character) param);
            } else if (Integer.class.isAssignableFrom(type) || int.class == type) {
                bytes = __Formatter.Serialize((Integer) param);
            } else if (Byte.class.isAssignableFrom(type) || byte.class == type) {
                bytes = __Formatter.Serialize((Byte) param);
            } else if (Short.class.isAssignableFrom(type)) {
                bytes = __Formatter.Serialize((Short) param);
            } else if (Long.class.isAssignableFrom(type) || long.class == type) {
                bytes = __Formatter.Serialize((Long) param);
            } else if (Boolean.class.isAssignableFrom(type) || boolean.class == type) {
                bytes = __Formatter.Serialize((Boolean) param);
            } else if (Date.class.isAssignableFrom(type)) {
                bytes = __Formatter.Serialize((Date) param);
            } else if (BigDecimal.class.isAssignableFrom(type)) {
                bytes = __Formatter.Serialize((BigDecimal) param);
            } else if (Float.class.isAssignableFrom(type) || float.class == type) {
                bytes = __Formatter.Serialize((Float) param);
            } else if (Double.class.isAssignableFrom(type) || double.class == type) {
                bytes = __Formatter.Serialize((Double) param);
            } else {
                throw new UnsupportedOperationException("SerializeParameters: " + type.toString());
            }

            if (bytes != null) {
                result.Add(bytes);
            }

            // Counts every parameter, whatever its type, so c matches the array index used in the
            // CopyBuffer check.
            ++c;
        }
    }

    /**
     * Writes parameters into a ByteBuffer at its current position, and put advances that position.
     * Only byte arrays are accepted among array types, and CopyBuffer has no branch, so it falls
     * through to the unsupported exception. dataCursor is a by-value int, so the increments here
     * stay local to the call.
     */
    protected void SerializeParameters(Object[] parameters, ByteBuffer result, int dataCursor) {
        if (parameters == null) {
            throw new IllegalArgumentException("parameters");
        } else if (result == null) {
            throw new IllegalArgumentException("result");
        }

        byte[] bytes;
        byte[] sizeBytes;
        for (Object param : parameters) {
            Class type = param.getClass();
            if (type.isArray()) {
                Class elementType = type.getComponentType();
                if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType) {
                    sizeBytes = __Formatter.Serialize(((byte[]) param).length);
                    // The length prefix comes first; the array itself is written by the common put
                    // at the end of the loop.
                    result.put(sizeBytes, 0, sizeBytes.length);
                    dataCursor += sizeBytes.length;
                    bytes = (byte[]) param;
                } else {
                    throw new UnsupportedOperationException("SerializeParameters: " +
                            type.toString() + ", element type " + elementType.toString());
                }
            } else if (String.class.isAssignableFrom(type)) {
                bytes = __Formatter.SerializeName((String) param);
            } else if (Enum.class.isAssignableFrom(type) || type.isEnum()) {
                bytes = __Formatter.Serialize((Enum) param, type);
            } else if (Character.class.isAssignableFrom(type) || char.class == type) {
                bytes = __Formatter.Serialize((Character) param);
            } else if (Integer.class.isAssignableFrom(type) || int.class == type) {
                bytes = __Formatter.Serialize((Integer) param);
            } else if (Byte.class.isAssignableFrom(type) || byte.class == type) {
                bytes = __Formatter.Serialize((Byte) param);
            } else if (Short.class.isAssignableFrom(type)) {
                bytes = __Formatter.Serialize((Short) param);
            } else if (Long.class.isAssignableFrom(type) || long.class == type) {
                bytes = __Formatter.Serialize((Long) param);
            } else if (Boolean.class.isAssignableFrom(type) || boolean.class == type) {
                bytes = __Formatter.Serialize((Boolean) param);
            } else if (Date.class.isAssignableFrom(type)) {
                bytes = __Formatter.Serialize((Date) param);
            } else if (BigDecimal.class.isAssignableFrom(type)) {
                bytes = __Formatter.Serialize((BigDecimal) param);
            } else if (Float.class.isAssignableFrom(type) || float.class == type) {
                bytes = __Formatter.Serialize((Float) param);
            } else if (Double.class.isAssignableFrom(type) || double.class == type) {
                bytes = __Formatter.Serialize((Double) param);
            } else {
                throw new UnsupportedOperationException("SerializeParameters: " + type.toString());
            }

            // Every branch that does not throw sets bytes, so each parameter is written here
            // exactly once.
            result.put(bytes, 0, bytes.length);
            dataCursor += bytes.length;
        }
    }

    /**
     * Decodes a verify request as (location, LBA, LBCount). The location is read as a full enum,
     * and LBCount is a 16-bit short, unlike the int counts in the SCSI commands.
     */
    CommandPacket TransformBytesToVerifyCommand(byte[] byteData) throws ClassNotFoundException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        // TakeEnum returns an Object, so a packet carrying a different enum type fails with
        // ClassCastException here.
        ATADeviceLocation location = (ATADeviceLocation) __Formatter.TakeEnum(byteData);
        long LBA = __Formatter.TakeLongBytes(byteData);
        short LBCount = __Formatter.TakeShortBytes(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{location, LBA, LBCount}
        );

        return result;
    }

    /**
     * Decodes a SCSI read with timeout. The field order is location byte, LBA, count, bytes per
     * block, mode, timeout and two flag bytes, and it must match the sender exactly.
     */
    CommandPacket TransformBytesToScsiReadTimeoutCommand(byte[] byteData) throws ClassNotFoundException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        byte locationByte = __Formatter.TakeByte(byteData);
        ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);

        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);

        int bytesPerLB = __Formatter.TakeIntegerBytes(byteData);

        // The mode is sent as an ordinal. A byte above 127 is negative in Java, and any value past
        // the last IOMode constant throws ArrayIndexOutOfBoundsException.
        IOMode mode = IOMode.values()[__Formatter.TakeByte(byteData)];
        int timeOut = __Formatter.TakeIntegerBytes(byteData);
        // Only 1 means true; 0 and every other byte value mean false.
        boolean runRecoveryIfTimeout = __Formatter.TakeByte(byteData) == 1;
        boolean writeSectorsIfReadError = __Formatter.TakeByte(byteData) == 1;

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{
                        location,
                        LBA,
                        LBCount,
                        bytesPerLB,
                        mode,
                        timeOut,
                        runRecoveryIfTimeout,
                        writeSectorsIfReadError
                }
        );

        return result;
    }

    /**
     * Same layout as the timeout read but without location, block size or flags, so it yields a
     * four-element parameter list: LBA, count, mode, timeout.
     */
    CommandPacket TransformBytesToScsiReadSectorsIgnoreDiskMode(byte[] byteData) throws ClassNotFoundException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);

        IOMode mode = IOMode.values()[__Formatter.TakeByte(byteData)];

        int timeOut = __Formatter.TakeIntegerBytes(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{
                        LBA,
                        LBCount,
                        mode,
                        timeOut
                }
        );

        return result;
    }

    /**
     * The run-immediately flag comes first on the wire, before the location. Otherwise the layout
     * matches the read-timeout command minus its last flag.
     */
    CommandPacket TransformBytesToPlanReadInCacheCommand(byte[] byteData) throws ClassNotFoundException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        boolean runImmediately = __Formatter.TakeByte(byteData) == 1;

        byte locationByte = __Formatter.TakeByte(byteData);
        ATADeviceLocation location = this.ConvertByteToATADeviceLocation(locationByte);

        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);

        int bytesPerLB = __Formatter.TakeIntegerBytes(byteData);

        IOMode mode = IOMode.values()[__Formatter.TakeByte(byteData)];
        int timeout = __Formatter.TakeIntegerBytes(byteData);
        boolean runRecoveryIfTimeout = __Formatter.TakeByte(byteData) == 1;

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[] {
                        runImmediately,
                        location,
                        LBA,
                        LBCount,
                        bytesPerLB,
                        mode,
                        timeout,
                        runRecoveryIfTimeout
                }
        );

        return result;
    }

    /**
     * Decodes a SCSI write: data bytes first, then LBA, count and bytes per block.
     */
    CommandPacket TransformBytesToScsiWriteCommand(byte[] byteData) throws ClassNotFoundException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        byte[] bytes = __Formatter.TakeByteArray(byteData);

        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);

        int bytesPerLB = __Formatter.TakeIntegerBytes(byteData);

        // The incoming array is returned to the pool only after every field has been taken from
        // it. The caller must not touch byteData after this call. The extracted bytes array is
        // what the returned command holds.
        LargeByteArrayPool.Free(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{
                        bytes,
                        LBA,
                        LBCount,
                        bytesPerLB
                }
        );

        return result;
    }

    /**
     * Read-status commands carry only the device location byte, so one decoder serves all of them.
     */
    public CommandPacket TransformBytesToOneOfReadStatusCommands(byte[] byteData) throws ClassNotFoundException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        byte locationByte = __Formatter.TakeByte(byteData);
        ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{
                        location
                }
        );

        return result;
    }

    /**
     * Decodes a raw ATA command. The data array is present on the wire only when direction is
     * ddOut, and it sits before the register block. Reading it conditionally keeps the later Takes
     * aligned.
     */
    CommandPacket TransformBytesToProcessAtaCommand(byte[] byteData) throws ClassNotFoundException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        // A null direction here would fail at the equals call below with NullPointerException.
        DataDirection direction = (DataDirection) __Formatter.TakeEnum(byteData);
        int rdyTimeout = __Formatter.TakeIntegerBytes(byteData);
        int transferSize = __Formatter.TakeIntegerBytes(byteData);

        byte[] data = null;

        if (direction.equals(DataDirection.ddOut)) {
            data = __Formatter.TakeByteArray(byteData);
        }

        byte[] regs = __Formatter.TakeByteArray(byteData);
        short regsMask = __Formatter.TakeShortBytes(byteData);

        // The register bytes and the mask are combined into one object.
        ATARegisters registers = new ATARegisters(regs, regsMask);

        Object[] parameters;

        // The parameter count depends on the direction: five with outgoing data, four otherwise.
        // Consumers must check the direction before reading index 4.
        if (direction.equals(DataDirection.ddOut)) {
            parameters = new Object[]{
                    direction,
                    registers,
                    rdyTimeout,
                    transferSize,
                    data
            };
        } else {
            parameters = new Object[]{
                    direction,
                    registers,
                    rdyTimeout,
                    transferSize
            };
        }

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                parameters
        );

        return result;
    }

    /**
     * Serializes a generic command: it sizes the list with CalculateSizeInBytes, writes the base
     * data, then appends the parameters by runtime type. Sizing runs first, so an unsupported
     * parameter type throws before anything is written.
     */
    public ByteArrayList TransformToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        int size = this.CalculateSizeInBytes(command);
        ByteArrayList result = new ByteArrayList(size, true);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        this.SerializeParameters(command.Parameters(), result);

        return result;
    }

    /**
     * Serializes a disk-to-disk copy state: the writing flag, a result count, then per result the
     * SCSI result ordinal byte, bytes processed, LBA and count.
     */
    ByteArrayList TransformFlushDiskToDiskCopyStateCommandToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        //for now we will assume 500 bytes is enough
        ByteArrayList result = new ByteArrayList(500, true);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        // The parameter count is checked only after the base data is written, so a bad command
        // still throws but leaves a partly filled list behind.
        if (command.Parameters().length != 1) {
            throw new IllegalArgumentException("TransformFlushDiskToDiskCopyStateCommandToBytes: command.Parameters().length != 1");
        }

        SCSIWritingResultSet writingSet = (SCSIWritingResultSet) command.Parameters()[0];
        byte[] booleanBytes = __Formatter.Serialize(Boolean.valueOf(writingSet.IsWritingNow()));
        result.Add(booleanBytes);

        byte[] elementsCountBytes = __Formatter.Serialize(writingSet.Results().length);
        result.Add(elementsCountBytes);

        for (SCSIResultWithData resultWithData : writingSet.Results()) {
            // The SCSI result is written as a single ordinal byte, so reordering SCSIResult
            // constants changes the wire meaning.
            result.Add((byte) resultWithData.SCSIResult().ordinal());

            byte[] writtenBytes = __Formatter.Serialize(resultWithData.BytesProcessed());
            result.Add(writtenBytes);

            byte[] lbaBytes = __Formatter.Serialize(resultWithData.LongResult());
            result.Add(lbaBytes);

            byte[] lbCountBytes = __Formatter.Serialize(resultWithData.IntegerSubresult());
            result.Add(lbCountBytes);
        }

        return result;
    }

    /**
     * Serializes media-scan results as a count, then for each element the full enum encoding (type
     * and constant name), LBA and time.
     */
    ByteArrayList TransformMediaScanFlushResultsCommandToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        ByteArrayList result = new ByteArrayList(1 * 1024, false);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        if (command.Parameters().length != 1) {
            throw new IllegalArgumentException("TransformMediaScanFlashResultsCommandToBytes: command.Parameters().length != 1");
        }

        ATAResultWithData[] results = (ATAResultWithData[]) command.Parameters()[0];
        byte[] elementsCountBytes = __Formatter.Serialize(results.length);
        result.Add(elementsCountBytes);

        for (ATAResultWithData resultWithData : results) {
            byte[] enumBytes = __Formatter.Serialize(resultWithData.Result(), ATAResult.class);
            result.Add(enumBytes);

            byte[] lbaBytes = __Formatter.Serialize(resultWithData.LBA());
            result.Add(lbaBytes);

            byte[] timeBytes = __Formatter.Serialize(resultWithData.Time());
            result.Add(timeBytes);
        }

        return result;
    }

    /**
     * Serializes a map from sector block to signature id as a count, then an LBA and an id per
     * entry.
     */
    ByteArrayList TransformFlushSignatureFinderResultsToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        // Parameter 0 is read before the length check below, so an empty parameter array throws
        // ArrayIndexOutOfBoundsException here instead of the IllegalArgumentException.
        HashMap<BlockOfSectors, Integer> results = (HashMap<BlockOfSectors, Integer>) command.Parameters()[0];

        // Initial capacity allows 20 bytes per entry plus 1 KiB for the header, so 10 entries give
        // 1224.
        int mapSize = results.size() * (8 + 8 + 4);
        ByteArrayList result = new ByteArrayList(1 * 1024 + mapSize, false);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        if (command.Parameters().length != 1) {
            throw new IllegalArgumentException("TransformFlushSignatureFinderResultsToBytes: command.Parameters().length != 1");
        }

        byte[] elementsCountBytes = __Formatter.Serialize(results.size());
        result.Add(elementsCountBytes);
        byte[] lbaBytes, signatureIdBytes;

        // Entries are written in HashMap iteration order, so the receiver must not rely on any LBA
        // ordering.
        for (BlockOfSectors block : results.keySet()) {
            lbaBytes = __Formatter.Serialize(block.LBA());
            result.Add(lbaBytes);

            signatureIdBytes = __Formatter.Serialize(results.get(block));
            result.Add(signatureIdBytes);
        }

        return result;
    }

    ByteArrayList TransformFlushComparingResultsToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command == null");
        } else if (command.Parameters().length != 1) {
            throw new IllegalArgumentException("parameters.length != 1");
        }

        // Capacity counts the 4-byte element count and 8 bytes per Long, so 5 results give 44. The
        // base data is added on top of that.
        Long[] results = (Long[]) command.Parameters()[0];
        int size = results.length * 8 + 4;
        ByteArrayList result = new ByteArrayList(size, false);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        byte[] elementsCountBytes = __Formatter.Serialize(results.length);
        result.Add(elementsCountBytes);

        for (Long item : results) {
            // A null element in the array is passed to the formatter as is.
            byte[] resBytes = __Formatter.Serialize(item);
            result.Add(resBytes);
        }

        return result;
    }

    ByteArrayList TransformFlushCalculateHashResultsToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command == null");
        } else if (command.Parameters().length != 1) {
            throw new IllegalArgumentException("parameters.length != 1");
        }

        // The last element is the calculated-sectors value, and every earlier one is an
        // IntermediateResult.
        Object[] results = (Object[]) command.Parameters()[0];
        // last object is the calculated sectors value, not an IntermediateResult
        int size =
                (results.length - 1) * (4 + 1 + 2 + 4)
                        + 8; //calculated sectors
        // The count sent is the number of fields, not results: four per IntermediateResult plus
        // one for calculated sectors. For 3 elements that is 2*4 + 1 = 9.
        int elementsCount =
                (results.length - 1) * (4)
                        + 1; //calculated sectors
        ByteArrayList result = new ByteArrayList(size, false);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        byte[] elementsCountBytes = __Formatter.Serialize(elementsCount);
        result.Add(elementsCountBytes);
        byte[] lbCount, scsiResult;
        byte[] statusAsBytes;
        IntermediateResult res;

        // Stops before the last element, which is written separately after the loop.
        for (int i = 0; i < results.length - 1; ++i) {
            res = (IntermediateResult) results[i];
            lbCount = __Formatter.Serialize(res.GetLbCount());
            result.Add(lbCount);

            scsiResult = __Formatter.Serialize(res.GetScsiResultAsInt());
            result.Add(scsiResult);

            ATAStatus status = res.GetStatus();
            // Status and error are packed as two raw bytes, status first.
            statusAsBytes = new byte[2];
            statusAsBytes[0] = status.StatusByte();
            statusAsBytes[1] = status.ErrorByte();
            result.Add(statusAsBytes);

            // The additional info is added as returned, with no length prefix.
            result.Add(res.GetAdditionalInfo());
        }

        // Serialize is chosen at compile time for an Object argument here, so the encoding used
        // depends on which overload accepts Object.
        byte[] calculatedSectors = __Formatter.Serialize(
                results[results.length - 1]
        );
        result.Add(calculatedSectors);
        return result;
    }

    /**
     * Serializes SCSI results as a count, then per element the full SCSIResult enum encoding, the
     * long result and the integer subresult.
     */
    ByteArrayList TransformScsiResultsCommandToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        ByteArrayList result = new ByteArrayList(1 * 1024, false);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        if (command.Parameters().length != 1) {
            throw new IllegalArgumentException("TransformFlushFillEraserResultsCommandToBytes: command.Parameters().length != 1");
        }

        SCSIResultWithData[] results = (SCSIResultWithData[]) command.Parameters()[0];
        byte[] elementsCountBytes = __Formatter.Serialize(results.length);
        result.Add(elementsCountBytes);

        for (SCSIResultWithData resultWithData : results) {
            byte[] enumBytes = __Formatter.Serialize(resultWithData.SCSIResult(), SCSIResult.class);
            result.Add(enumBytes);

            byte[] lbaBytes = __Formatter.Serialize(resultWithData.LongResult());
            result.Add(lbaBytes);

            byte[] timeBytes = __Formatter.Serialize(resultWithData.IntegerSubresult());
            result.Add(timeBytes);
        }

        return result;
    }

    /**
     * Serializes a read-sectors reply with a fixed parameter layout and links the data buffer
     * after its size, so the sector data is not copied into the list.
     */
    ByteArrayList TransformReadSectorsCommandToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        int size = this.CalculateSizeOfReadSectorsCommand(command);
        ByteArrayList result = new ByteArrayList(size, true);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        // Parameters are unboxed by position: 0 Byte, 1 Integer, 2 Long, 3 and 4 Byte, 5
        // CopyBuffer. A different boxed type at any index throws ClassCastException.
        byte scsiResult = (byte) command.Parameters()[0];
        int bytesProcessed = (int) command.Parameters()[1];
        long longResult = (long) command.Parameters()[2];
        byte status = (byte) command.Parameters()[3];
        byte error = (byte) command.Parameters()[4];
        CopyBuffer buffer = (CopyBuffer) command.Parameters()[5];

        result.Add(scsiResult);

        byte[] bytesProcessedBytes = __Formatter.Serialize(bytesProcessed);
        result.Add(bytesProcessedBytes);

        byte[] longBytes = __Formatter.Serialize(longResult);
        result.Add(longBytes);

        result.Add(status);
        result.Add(error);

        byte[] byteCount = __Formatter.Serialize(buffer.DataSize());
        result.Add(byteCount);

        // The buffer is linked last, after its size prefix. CalculateSizeOfReadSectorsCommand
        // covers everything except this linked data.
        result.Link(buffer);

        return result;
    }

    /**
     * Serializes an erase-with-pattern reply: a SCSI result ordinal byte followed by the
     * bytes-processed int, for base size plus 5.
     */
    ByteArrayList TransformEraseWithPatternCommandToBytes(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        int size = this.CalculateBaseDataSize(command) + 1 + 4; // scsi result byte + bytes processed int
        ByteArrayList result = new ByteArrayList(size, true);

        __Formatter.SerializeBaseData(
                command.CommandName(),
                command.ControllerIndex(),
                command.ChannelIndex(),
                command.DeviceIndex(),
                command.IsException(),
                result
        );

        SCSIResult scsiResult = (SCSIResult) command.Parameters()[0];
        result.Add((byte) scsiResult.ordinal());

        int bytesProcessed = (int) command.Parameters()[1];

        byte[] intBytes = __Formatter.Serialize(bytesProcessed);
        result.Add(intBytes);

        return result;
    }

    /**
     * Decodes a GPIO command: endpoint, data bytes, size and timeout.
     */
    CommandPacket TransformBytesTGPIOCommand(byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        int endPoint = __Formatter.TakeIntegerBytes(byteData);
        byte[] bytes;
        // The target buffer is chosen from the total packet length, not the array's declared
        // length: under 200 bytes uses the 16-byte buffer, under 1300 the 1024-byte one, otherwise
        // the 1600-byte one. For example, a 500-byte packet uses the 1024 buffer. These arrays are
        // instance fields, so every call in the same size band passes the same array.
        if (byteData.length < 200)
            bytes = __Formatter.TakeByteArray(byteData, __GPIOReadBuffer);
        else if (byteData.length < 1300)
            bytes = __Formatter.TakeByteArray(byteData, __GPIOReadMeasure1024Buffer);
        else
            bytes = __Formatter.TakeByteArray(byteData, __GPIOReadMeasure1600Buffer);

        int size = __Formatter.TakeIntegerBytes(byteData);
        int timeOut = __Formatter.TakeIntegerBytes(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[] { endPoint, bytes, size, timeOut }
        );

        return result;
    }

    /**
     * Decodes a command that has only base data and returns it with an empty parameter array.
     */
    CommandPacket TransformBytesCommandWithoutParameters(byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{}
        );

        return result;
    }

    /**
     * Exposes the shared formatter so callers can encode and decode fields in the same format.
     */
    public BinaryDataFormatter Formatter() {
        return __Formatter;
    }

    /**
     * Same body as TransformBytesCommandWithoutParameters, so both produce identical packets from
     * the same input.
     */
    CommandPacket TransformToCommandWithoutParameters(byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{}
        );

        return result;
    }

    /**
     * Decodes a block comparison as a start sector and a sector count, both 64-bit.
     */
    CommandPacket TransformBytesToCompareBlocksCommand(byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        long sectorStart = __Formatter.TakeLongBytes(byteData);
        long sectorCount = __Formatter.TakeLongBytes(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{
                        sectorStart,
                        sectorCount
                }
        );

        return result;

    }

    /**
     * Decodes an erase-with-pattern request: location, LBA, count, sector size, fill type and
     * pattern string.
     */
    CommandPacket TransformBytesToEraseWithPatternCommand(byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        byte locationByte = __Formatter.TakeByte(byteData);
        // Unlike ConvertByteToATADeviceLocation, the byte is used as an ordinal here, so a value
        // outside the enum's range throws instead of mapping to slave.
        ATADeviceLocation location = ATADeviceLocation.values()[locationByte];
        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);
        int sectorSize = __Formatter.TakeIntegerBytes(byteData);
        byte typeByte = __Formatter.TakeByte(byteData);
        // The fill type is an ordinal as well, so the sender must use the same FillType constant
        // order.
        FillType fillType = FillType.values()[typeByte];
        String pattern = __Formatter.TakeString(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{
                        location,
                        LBA,
                        LBCount,
                        sectorSize,
                        fillType,
                        pattern
                }
        );

        return result;
    }

    /**
     * Decodes a pattern comparison request: LBA, a 64-bit count, sector size and pattern string.
     */
    CommandPacket TransformBytesToCompareBlocksWithPattern(byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        long LBA = __Formatter.TakeLongBytes(byteData);
        long LBCount = __Formatter.TakeLongBytes(byteData);
        int sectorSize = __Formatter.TakeIntegerBytes(byteData);
        String pattern = __Formatter.TakeString(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{
                        LBA,
                        LBCount,
                        sectorSize,
                        pattern
                }
        );

        return result;
    }

    /**
     * Decodes a command whose only parameter is one length-prefixed byte array.
     */
    public CommandPacket TransformBytesToByteArrayCommand(byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        byte[] bytes = __Formatter.TakeByteArray(byteData);

        CommandPacket result = new CommandPacket(
                baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                new Object[]{
                        bytes
                }
        );

        return result;
    }
    //endregion

    public IQuickCommandSerializer Create(BinaryDataFormatter formatter){
        // Returns a fresh serializer for the given formatter; this instance's formatter and GPIO
        // buffers are not shared with it.
        if (formatter == null)
            throw new IllegalArgumentException("formatter");

        return (IQuickCommandSerializer)new QuickCommandSerializer(formatter);
    }
}
