/*
 * Computes the common reflected CRC-32 (polynomial 0xEDB88320) using a 256-entry table built once
 * in the static block, and also a plain byte sum. Process indexes the table by the low byte of crc
 * XOR each data byte and shifts crc right by eight. Starting and finishing with an all-ones XOR
 * gives the usual result, e.g. the ASCII bytes "123456789" give 0xCBF43926.
 */
package Communication;

public final class Crc32Calculator
{
    private static final long TABLE_POLYNOM = 0xEDB88320L;
    private static final long CRC_SEED = 0xFFFFFFFFL;
    private static long[] __Table = null;

    static
    {
        __Table = new long[256];
        for (int tableIndex = 0; tableIndex < __Table.length; tableIndex++)
        {
            long accum = tableIndex;
            // Eight one-bit shifts per entry, so entry i holds the CRC remainder of the byte value
            // i.
            for (int cycleLoop = 8; cycleLoop > 0; cycleLoop--)
            {
                if ((accum & 1) != 0)
                {
                    accum = (accum >> 1) ^ TABLE_POLYNOM;
                } else
                {
                    accum >>= 1;
                }
            }
            __Table[tableIndex] = accum;
        }
    }

    public static long Process(byte[] buffer)
    {
        return Process(buffer, 0, buffer.length);
    }

    public static long Process(byte[] buffer, int startIndex, int length)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer");
        }

        // startIndex may equal buffer.length, which passes the length check only when length is 0.
        if (startIndex < 0 || startIndex > buffer.length)
            throw new IllegalArgumentException("startIndex");

        if (length < 0 || startIndex + length > buffer.length)
            throw new IllegalArgumentException("length");

        // crc stays within 32 bits because the seed and every table entry fit there and >> on a
        // non-negative long shifts in zeros; the result is 0 to 0xFFFFFFFF, and an empty range
        // gives 0.
        long crc = 0;

        crc = crc ^ CRC_SEED;

        for (int i = startIndex; i < startIndex + length; i++)
        {
            int unsignedByte = buffer[i] & 0xff;
            int tableIndex = (int) ((crc ^ unsignedByte) & 0xFF);
            crc = __Table[tableIndex] ^ (crc >> 8);
        }

        crc = crc ^ CRC_SEED;

        return crc;
    }

    // The simple sum of the buffer's bytes, each byte unsigned
    public static final int ProcessSimpleSum(byte[] buffer)
    {
        // A null buffer fails at the loop with a NullPointerException; the int sum wraps past
        // 2^31-1, which takes more than about 8.4 million bytes of 0xFF.
        int sum = 0;
        for (byte value : buffer)
        {
            sum += value & 0xff;
        }
        return sum;
    }
}
