/*
 * Checks Crc32Calculator: the CRC-32 of a byte range, the results for empty input, the refusal of
 * a range that runs past the end, and a plain sum of the bytes read as unsigned.
 */
package Communication;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Crc32CalculatorTest
{
    @Test
    public void ProcessGivesTheCrc32OfTheRange()
    {
        byte[] data = "x123456789".getBytes(StandardCharsets.US_ASCII);
        // Offset 1 skips the "x", so the sum covers the nine digits and must equal the usual
        // CRC-32 check value.
        assertEquals(0xCBF43926L, Crc32Calculator.Process(data, 1, 9));
        assertEquals(0L, Crc32Calculator.Process(new byte[0]));
        // A zero-length range, even at the very end of the array, gives 0 like an empty array.
        assertEquals(0L, Crc32Calculator.Process(data, data.length, 0));
        try
        {
            // Offset 2 plus 9 bytes needs 11 bytes, but the array has 10.
            Crc32Calculator.Process(data, 2, 9);
            throw new AssertionError("A range past the end was not refused");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void ProcessSimpleSumAddsTheUnsignedBytes()
    {
        assertEquals(0, Crc32Calculator.ProcessSimpleSum(new byte[0]));
        // Bytes count as unsigned, so 0xff adds 255 and 0x80 adds 128: 1 + 255 + 128 = 384.
        assertEquals(1 + 255 + 128, Crc32Calculator.ProcessSimpleSum(new byte[]{1, (byte) 0xff, (byte) 0x80}));
    }
}
