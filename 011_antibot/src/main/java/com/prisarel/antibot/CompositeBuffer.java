/*
 * Holds one Netty buffer, either wrapped as given or built by joining several buffers so that each
 * part is preceded by its readable length as a VarInt. getBuffer hands out a retained duplicate,
 * and release drops the holder's own reference.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

public class CompositeBuffer implements BufferHolder {
    private static int sizeLoopStart;
    private static int initialCapacity = Integer.reverse(0);
    private final ByteBuf buffer;
    private static int copyLoopStart;

    static {
        sizeLoopStart = Integer.reverse(0);
        copyLoopStart = Integer.reverse(0);
    }

    public int readableBytes2() {
        return this.buffer.readableBytes();
    }

    @Override
    public ByteBuf getBuffer() {
        // The duplicate shares content and reference count but has its own indices, so each caller
        // can read independently and must release what it gets.
        return this.buffer.duplicate().retain();
    }

    @Override
    public void release() {
        this.buffer.release();
    }

    @CheckReturnValue
    public static CompositeBuffer wrap(ByteBuf buffer) {
        return new CompositeBuffer(buffer);
    }

    private CompositeBuffer(ByteBuf buffer) {
        this.buffer = buffer;
    }

    // joins the buffers into one, each prefixed with its length as a VarInt
    public CompositeBuffer(ByteBufAllocator allocator, ByteBuf... buffers) {
        // Integer.reverse(0) is zero, so the total starts empty; for parts of 3 and 200 readable
        // bytes it becomes 203 plus each part's VarInt length.
        int capacity = initialCapacity;
        ByteBuf[] sized = buffers;
        int sizedCount = sized.length;
        for (int i = sizeLoopStart; i < sizedCount; ++i) {
            int readable = sized[i].readableBytes();
            capacity += BufferHolder.varIntLength(readable) + readable;
        }
        // The maximum capacity equals the exact computed size, so the buffer cannot grow past it.
        ByteBuf combined = allocator.ioBuffer(capacity, capacity);
        ByteBuf[] copied = buffers;
        int copiedCount = copied.length;
        for (int i = copyLoopStart; i < copiedCount; ++i) {
            ByteBuf part = copied[i];
            try {
                ByteBufWriter.writeVarInt(combined, part.readableBytes());
                combined.writeBytes(part);
            } finally {
                // The constructor owns the input parts and releases each one once it has been
                // copied.
                part.release();
            }
        }
        this.buffer = combined;
    }
}
