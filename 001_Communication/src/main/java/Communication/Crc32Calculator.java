package Communication;

/**
 * Table-driven CRC-32 using the reflected polynomial, with the initial value and final XOR both
 * equal to the seed.
 */
public final class Crc32Calculator {

    private static final long TABLE_POLYNOM = 0xEDB88320L; //CRC-32 POLYNOM
    private static final long CRC_SEED = 0xFFFFFFFFL; //CRC-32 SEED
    private static long[] __Table = null;

    static {
        // One entry for each possible byte value, built once when the class loads.
        __Table = new long[256];
        for (int _i = 0; _i < __Table.length; ++_i) //There are 256 indexes [0-255]
        {
            long _entry = _i; //This will be a table index
            for (int _counter = 8; _counter > 0; --_counter)
            {
                //Calculate CRC for every of the byte's bit.
                if ((_entry & 1) != 0L) //Check if the current entry's bit is non-zero
                {
                    // A long keeps values unsigned, so the right shift shifts in zeros and every
                    // entry stays within 32 bits.
                    _entry = (_entry >> 1) ^ TABLE_POLYNOM; //CRC processing
                } else {
                    _entry >>= 1;
                }
            }
            __Table[_i] = _entry; //Save the result entry to the table
        }
    }

    public static long Process(byte[] buffer) {
        return Process(buffer, 0, buffer.length);
    }

    public static long Process(byte[] buffer, int startIndex, int length) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        // A range may start at buffer.length when it is empty: the CRC-32 of no bytes is 0.
        if (startIndex < 0 || startIndex > buffer.length) {
            throw new IllegalArgumentException("startIndex");
        }

        if (length < 0 || startIndex + length > buffer.length) {
            throw new IllegalArgumentException("length");
        }

        //Init
        long _crc = 0L;

        _crc ^= CRC_SEED;

        //CRC loop
        for (int _i = startIndex; _i < startIndex + length; ++_i) {
            //Get current byte, and start processing
            int _unsignedByte = buffer[_i] & 0xFF;
            // The low byte of the running CRC, XORed with the input byte, picks the table entry.
            int _tableIndex = (int) ((_crc ^ _unsignedByte) & 0xFF);
            final long _tableEntry = __Table[_tableIndex];
            _crc = _tableEntry ^ (_crc >> 8); //CRC processing
        }

        // Final inversion. The result lies in the range 0 to 0xFFFFFFFF and is returned unsigned
        // in a long.
        _crc ^= CRC_SEED;

        //Return
        return _crc;
    }
}
