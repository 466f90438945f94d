package Communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads serialized commands: little-endian, each field after its type tag from
 * CommunicationConstants, the command name first as a string field (tag, Int32 byte count, UTF-8).
 */
public final class BinaryDataFormatter
{
    public BinaryDataFormatter()
    {
    }

    /**
     * Reads only the leading command name field.
     */
    public String DeserializeCommandName(byte[] data)
    {
        // Reads a tag byte, then an Int32 count. For example, "ID" takes 7 bytes: tag, 02 00 00
        // 00, 'I', 'D'. Too short an array makes ByteBuffer throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.get() != CommunicationConstants.DATAFIELD_TYPE_STRING)
            throw new IllegalArgumentException("data");

        int length = buffer.getInt();
        // The count is in bytes, not characters.
        return new String(data, buffer.position(), length, StandardCharsets.UTF_8);
    }
}
