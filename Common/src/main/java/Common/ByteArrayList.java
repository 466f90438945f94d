package Common;

import Common.Buffers.CopyBuffer;

import java.util.Arrays;

/**
 * A growable list of bytes. A fixed list keeps the array it was made with as its cache and does
 * not grow. A linked CopyBuffer is sent after the list's own bytes.
 */
public final class ByteArrayList {
    private byte[] __Array;
    private int __Size;
    private final boolean __IsFixed;
    private CopyBuffer __LinkedBuffer;
    private boolean __FreeLinkedBufferAfterSend;

    public ByteArrayList(int capacity, boolean fixed) {
        __Array = new byte[capacity];
        __IsFixed = fixed;
    }

    public void Add(byte[] data, int offset, int count) {
        // Growth doubles the array, or takes exactly what is needed if that is more. Capacity 8,
        // size 6: adding 10 gives 16, adding 20 gives 26. A fixed list never grows, so adding past
        // its capacity throws IndexOutOfBoundsException from arraycopy.
        if (!__IsFixed && __Size + count > __Array.length) {
            __Array = Arrays.copyOf(__Array, Math.max(__Size + count, 2 * __Array.length));
        }
        System.arraycopy(data, offset, __Array, __Size, count);
        __Size += count;
    }

    /**
     * The array is kept, so the capacity reached stays.
     */
    public void Clear() {
        __Size = 0;
    }

    public int Size() {
        return __Size;
    }

    /**
     * The backing array, not a copy: exactly the data once filled to the capacity the list was
     * made with.
     */
    public byte[] Array() {
        return __Array;
    }

    public byte[] ToArray() {
        return Arrays.copyOf(__Array, __Size);
    }

    public boolean IsFixed() {
        return __IsFixed;
    }

    /**
     * The same array as Array(); for a fixed list it never changes, since it never grows.
     */
    public byte[] FixedCache() {
        return __Array;
    }

    public CopyBuffer LinkedBuffer() {
        return __LinkedBuffer;
    }

    public void SetLinkedBuffer(CopyBuffer linkedBuffer) {
        __LinkedBuffer = linkedBuffer;
    }

    public boolean FreeLinkedBufferAfterSend() {
        return __FreeLinkedBufferAfterSend;
    }

    public void SetFreeLinkedBufferAfterSend(boolean freeLinkedBufferAfterSend) {
        __FreeLinkedBufferAfterSend = freeLinkedBufferAfterSend;
    }
}
