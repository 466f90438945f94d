/*
 * Checks CommandPacket's argument checks, equality and text form, and the byte layout
 * BinaryDataFormatter produces. AssertRefused is shared with QuickCommandReceivedEventObjectTest
 * and passes only when the code throws IllegalArgumentException.
 */
package Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import Common.TransferSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CommandPacketTest {

    static void AssertRefused(Runnable construction) {
        try {
            construction.run();
            // AssertionError is not an IllegalArgumentException, so the catch below does not
            // swallow it and the test fails; any other exception also escapes.
            throw new AssertionError("Not refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void ConstructorsRefuseNullParametersAndEmptyName() {
        AssertRefused(() -> new CommandPacket("RS", null));
        AssertRefused(() -> new CommandPacket("", new Object[0]));
        AssertRefused(() -> new CommandPacket(null, (byte) 0, (byte) 0, (byte) 0));
    }

    @Test
    public void EqualsComparesNameIndexesParametersAndExceptionFlag() {
        // A null element inside the parameter array is accepted and takes part in equals and
        // hashCode.
        CommandPacket packet = new CommandPacket("RS", new Object[]{1, null});
        assertEquals(packet, new CommandPacket("RS", new Object[]{1, null}));
        assertEquals(packet.hashCode(), new CommandPacket("RS", new Object[]{1, null}).hashCode());
        // Each unequal packet changes one thing: first the last index, then the name, a parameter
        // value, the parameter count, and last a packet built from this one with an exception.
        assertNotEquals(packet, new CommandPacket("RS", (byte) 0, (byte) 0, (byte) 1, false, new Object[]{1, null}));
        assertNotEquals(packet, new CommandPacket("RB", new Object[]{1, null}));
        assertNotEquals(packet, new CommandPacket("RS", new Object[]{1, 2}));
        assertNotEquals(packet, new CommandPacket("RS", new Object[]{1}));
        assertNotEquals(packet, new CommandPacket(packet, new IllegalStateException()));
    }

    @Test
    public void ToStringGivesNameIndexesFlagAndParameters() {
        CommandPacket packet = new CommandPacket("RS", new TransferSource((byte) 1, (byte) 0, (byte) 2), new Object[]{"a", null, 5});
        // Parameters are joined with no separator and null prints as null, so "a", null, 5 give
        // anull5.
        assertEquals("RS: ( 1-0-2 false ) Parameters: anull5", packet.toString());
    }

    @Test
    public void FormatterWritesEachFieldAfterItsTag() {
        Object[] parameters = {"é", 'A', 1, (byte) 2, (short) 3, 4L, true, 0.5, 1.5f, new byte[]{7, 8}};
        CommandPacket packet = new CommandPacket("RS", (byte) 1, (byte) 0, (byte) 2, false, parameters);
        byte[] data = new BinaryDataFormatter().Serialize(new DataPacket(packet));

        // "é" takes two UTF-8 bytes, so its count is 2 although the string length is 1: counts are
        // bytes, not chars. The four bytes after the name are controller, channel and device
        // index, then the exception flag, in Serialize's order.
        ByteBuffer expected = ByteBuffer.allocate(data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(CommunicationConstants.DATAFIELD_TYPE_STRING).putInt(2).put("RS".getBytes(StandardCharsets.UTF_8))
                .put(new byte[]{1, 0, 2, 0}).putInt(parameters.length)
                .put(CommunicationConstants.DATAFIELD_TYPE_STRING).putInt(2).put("é".getBytes(StandardCharsets.UTF_8))
                .put(CommunicationConstants.DATAFIELD_TYPE_CHAR).putChar('A')
                .put(CommunicationConstants.DATAFIELD_TYPE_INT32).putInt(1)
                .put(CommunicationConstants.DATAFIELD_TYPE_BYTE).put((byte) 2)
                .put(CommunicationConstants.DATAFIELD_TYPE_INT16).putShort((short) 3)
                .put(CommunicationConstants.DATAFIELD_TYPE_INT64).putLong(4L)
                .put(CommunicationConstants.DATAFIELD_TYPE_BOOLEAN).put((byte) 1)
                .put(CommunicationConstants.DATAFIELD_TYPE_DOUBLE).putDouble(0.5)
                .put(CommunicationConstants.DATAFIELD_TYPE_SINGLE).putFloat(1.5f)
                .put(CommunicationConstants.DATAFIELD_TYPE_ARRAY).put(CommunicationConstants.DATAFIELD_TYPE_BYTE).putInt(2).put(new byte[]{7, 8});
        // The buffer was sized to data.length, so nothing remaining means the expected layout has
        // exactly the serialized length; a longer one would already have overflowed.
        assertEquals(0, expected.remaining());
        assertArrayEquals(expected.array(), data);
        assertEquals("RS", new BinaryDataFormatter().DeserializeCommandName(data));

        // A plain Object is not a supported parameter type.
        AssertRefused(() -> new BinaryDataFormatter().Serialize(new DataPacket(new CommandPacket("RS", new Object[]{new Object()}))));
    }
}
