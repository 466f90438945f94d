/*
 * Keeps one process-wide pool of freed copy buffers, a stack for each buffer size; Allocate pops
 * the last freed buffer of exactly that size, or makes a new one when none waits.
 */
package Common.Buffers;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Hands out copy buffers; a freed buffer is handed out again by a later Allocate of its size.
 */
public final class CopyBufferManager {
    private static final CopyBufferManager __Instance = new CopyBufferManager();
    private final HashMap<Integer, ArrayDeque<CopyBuffer>> __FreeBuffers = new HashMap<Integer, ArrayDeque<CopyBuffer>>();

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized CopyBuffer Allocate(int size) {
        ArrayDeque<CopyBuffer> freeBuffers = __FreeBuffers.get(size);
        if (freeBuffers == null || freeBuffers.isEmpty()) {
            return new CopyBuffer(size);
        }
        // A popped buffer is not reset, so it keeps the bytes and position it had when freed.
        return freeBuffers.pop();
    }

    public synchronized void Free(CopyBuffer buffer) {
        ArrayDeque<CopyBuffer> freeBuffers = __FreeBuffers.get(buffer.Size());
        if (freeBuffers == null) {
            freeBuffers = new ArrayDeque<CopyBuffer>();
            __FreeBuffers.put(buffer.Size(), freeBuffers);
        }
        freeBuffers.push(buffer);
    }
}
