/*
 * Checks that QuickCommandReceivedEventObject refuses, through AssertRefused, each of four bad
 * inputs: a null command name, a null byte list, an empty name and a null serializer.
 */
package Communication;

import Common.ByteArrayList;

import org.junit.Test;

public class QuickCommandReceivedEventObjectTest {

    @Test
    public void RefusesMissingLinkListCommandOrSerializer() {
        // IQuickCommandSerializer has the single method Formatter, so a lambda can implement it.
        final IQuickCommandSerializer serializer = () -> new BinaryDataFormatter();
        final ByteArrayList list = new ByteArrayList(0, false);
        CommandPacketTest.AssertRefused(() -> new QuickCommandReceivedEventObject(this, null, serializer));
        CommandPacketTest.AssertRefused(() -> new QuickCommandReceivedEventObject(this, "RS", null, serializer, false));
        CommandPacketTest.AssertRefused(() -> new QuickCommandReceivedEventObject(this, "", list, serializer, false));
        CommandPacketTest.AssertRefused(() -> new QuickCommandReceivedEventObject(this, "RS", list, null, false));
    }
}
