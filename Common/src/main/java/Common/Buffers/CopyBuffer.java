package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * A block of data handed out by CopyBufferManager.
 */
public final class CopyBuffer {
    private final ByteBuffer __Buffer;

    /**
     * Only code in Common.Buffers can create one; Size is this fixed capacity.
     */
    CopyBuffer(int size) {
        __Buffer = ByteBuffer.allocate(size);
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }

    public int Size() {
        return __Buffer.capacity();
    }
}
