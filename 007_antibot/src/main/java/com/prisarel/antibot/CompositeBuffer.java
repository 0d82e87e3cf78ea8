/*
 * Packs several buffers into one direct I/O buffer, prefixing each part with its readable length
 * as a varint, or wraps an existing buffer as is. encode hands out retained views, and process
 * releases the held buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CompositeBuffer implements VarIntSerializable {

    private static int startOffset = Integer.rotateLeft(Integer.rotateRight(0, 143), -143);
    private static int firstIndex = Integer.rotateLeft(Integer.rotateRight(0, 150), -150);
    private static int totalSize = Integer.reverse(0);
    private final ByteBuf buffer;

    @CheckReturnValue
    public static CompositeBuffer wrap(ByteBuf buffer) {
        return new CompositeBuffer(buffer);
    }

    /**
     * Takes ownership of every passed buffer: each is released right after it is copied, even if
     * the write throws, so callers must not release them again.
     */
    public CompositeBuffer(ByteBufAllocator alloc, ByteBuf... bufs) {
        int totalSize = CompositeBuffer.totalSize;
        for (ByteBuf buf : bufs) {
            int readableBytes = buf.readableBytes();
            // Sizes are summed first so the allocation can be fixed at an exact capacity; each
            // part adds its varint length plus its readable bytes.
            totalSize += VarIntSerializable.varIntSize(readableBytes) + readableBytes;
        }

        ByteBuf compositeBuffer = alloc.ioBuffer(totalSize, totalSize);
        for (ByteBuf buf : bufs) {
            try {
                int integer = buf.readableBytes();
                ByteBufCodec2.writeVarint(compositeBuffer, integer);
                compositeBuffer.writeBytes(buf);
            } finally {
                buf.release();
            }
        }

        this.buffer = compositeBuffer;
    }

    public int readableLength() {
        return buffer.readableBytes();
    }

    @Override
    public void process() {
        buffer.release();
    }

    @Override
    public ByteBuf encode() {
        // The duplicate shares content but keeps its own indices, and retain raises the reference
        // count so the caller's release does not free the held buffer.
        return buffer.duplicate().retain();
    }
}
