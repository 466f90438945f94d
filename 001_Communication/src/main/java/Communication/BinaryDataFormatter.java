/*
 * Turns a command packet into bytes and reads the command name back from the front of such bytes.
 * Serialize fixes the field order and appends everything to one in-memory stream. It hands strings
 * to WriteString, other parameters to WriteParameter and every multi-byte number to
 * WriteLittleEndian. The class holds no fields, so one instance can serve any number of calls.
 * DeserializeCommandName only works on data that begins with a string field, which Serialize
 * always writes first.
 */
package Communication;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Serializes command packets, little-endian, each field after its type tag from
 * CommunicationConstants: the command name as a string field (tag, Int32 byte count, UTF-8), the
 * three indexes, the exception flag, the parameter count, then each parameter as its tag and value.
 */
public final class BinaryDataFormatter {

    public byte[] Serialize(DataPacket dataPacket) {
        final CommandPacket packet = dataPacket.CommandPacket();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        WriteString(stream, packet.CommandName());
        // Each index and the exception flag take one byte, because
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
        stream.write(packet.ControllerIndex());
        stream.write(packet.ChannelIndex());
        stream.write(packet.DeviceIndex());
        stream.write(packet.IsException() ? 1 : 0);
        WriteLittleEndian(stream, packet.Parameters().length, 4);
        for (Object parameter : packet.Parameters()) {
            WriteParameter(stream, parameter);
        }
        return stream.toByteArray();
    }

    /**
     * Reads only the leading command name field.
     */
    public String DeserializeCommandName(byte[] data) {
        // After get() and getInt() the position is 5, where the name bytes start. Data shorter
        // than 5 bytes throws BufferUnderflowException, and a length reaching past the end makes
        // the String constructor throw.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.get() != CommunicationConstants.DATAFIELD_TYPE_STRING) {
            throw new IllegalArgumentException("data");
        }
        final int length = buffer.getInt();
        return new String(data, buffer.position(), length, StandardCharsets.UTF_8);
    }

    /**
     * The instanceof chain picks the tag; null and any type not listed, including arrays other
     * than byte[], end in IllegalArgumentException. Short and Integer values are sign-extended to
     * long, but only their low bytes are written, so (short) -1 gives FF FF.
     */
    private static void WriteParameter(ByteArrayOutputStream stream, Object parameter) {
        if (parameter instanceof String) {
            WriteString(stream, (String) parameter);
        } else if (parameter instanceof Character) {
            stream.write(CommunicationConstants.DATAFIELD_TYPE_CHAR);
            WriteLittleEndian(stream, (Character) parameter, 2);
        } else if (parameter instanceof Integer) {
            stream.write(CommunicationConstants.DATAFIELD_TYPE_INT32);
            WriteLittleEndian(stream, (Integer) parameter, 4);
        } else if (parameter instanceof Byte) {
            stream.write(CommunicationConstants.DATAFIELD_TYPE_BYTE);
            stream.write((Byte) parameter);
        } else if (parameter instanceof Short) {
            stream.write(CommunicationConstants.DATAFIELD_TYPE_INT16);
            WriteLittleEndian(stream, (Short) parameter, 2);
        } else if (parameter instanceof Long) {
            stream.write(CommunicationConstants.DATAFIELD_TYPE_INT64);
            WriteLittleEndian(stream, (Long) parameter, 8);
        } else if (parameter instanceof Boolean) {
            stream.write(CommunicationConstants.DATAFIELD_TYPE_BOOLEAN);
            stream.write((Boolean) parameter ? 1 : 0);
        } else if (parameter instanceof Double) {
            stream.write(CommunicationConstants.DATAFIELD_TYPE_DOUBLE);
            WriteLittleEndian(stream, Double.doubleToLongBits((Double) parameter), 8);
        } else if (parameter instanceof Float) {
            stream.write(CommunicationConstants.DATAFIELD_TYPE_SINGLE);
            WriteLittleEndian(stream, Float.floatToIntBits((Float) parameter), 4);
        } else if (parameter instanceof byte[]) {
            final byte[] bytes = (byte[]) parameter;
            stream.write(CommunicationConstants.DATAFIELD_TYPE_ARRAY);
            stream.write(CommunicationConstants.DATAFIELD_TYPE_BYTE);
            WriteLittleEndian(stream, bytes.length, 4);
            stream.write(bytes, 0, bytes.length);
        } else {
            throw new IllegalArgumentException("Unsupported parameter type: "
                    + (parameter == null ? "null" : parameter.getClass().getName()));
        }
    }

    private static void WriteString(ByteArrayOutputStream stream, String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        stream.write(CommunicationConstants.DATAFIELD_TYPE_STRING);
        WriteLittleEndian(stream, bytes.length, 4);
        stream.write(bytes, 0, bytes.length);
    }

    /**
     * Writes the lowest byteCount bytes, least significant first: 0x01020304 with byteCount 4
     * gives 04 03 02 01. Masking with 0xFF makes the sign of the shift irrelevant.
     */
    private static void WriteLittleEndian(ByteArrayOutputStream stream, long value, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            stream.write((int) (0xFF & (value >> (8 * i))));
        }
    }
}
