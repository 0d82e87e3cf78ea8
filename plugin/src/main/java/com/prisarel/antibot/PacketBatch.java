/*
 * Holds one ByteBuf of ready packet bytes, either wrapped as given or built by joining several
 * buffers. write copies the bytes out without consuming them, so it can run repeatedly. flush
 * releases the buffer, after which write and size must not be called.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

public class PacketBatch
implements VarIntPacket {
    final ByteBuf buffer;

    @CheckReturnValue
    public static PacketBatch wrap(ByteBuf buffer) {
        return new PacketBatch(buffer);
    }

    private PacketBatch(ByteBuf buffer) {
        this.buffer = buffer;
    }

    // Joins the buffers into one, each prefixed with its length
    public PacketBatch(ByteBufAllocator allocator, ByteBuf ... buffers) {
        // The first pass adds up each payload plus its VarInt length prefix, so the ioBuffer is
        // allocated at the exact final size.
        int size = 0;
        for (ByteBuf buffer : buffers) {
            int readableBytes = buffer.readableBytes();
            size += readableBytes + VarIntPacket.varIntSize(readableBytes);
        }
        ByteBuf customBuffer = allocator.ioBuffer(size);
        for (ByteBuf buffer : buffers) {
            try {
                ByteBufCodec.writeVarInt(customBuffer, buffer.readableBytes());
                customBuffer.writeBytes(buffer);
            } finally {
                // Each buffer reached is released whether or not its copy succeeds, so the
                // constructor takes ownership of the inputs.
                buffer.release();
            }
        }
        this.buffer = customBuffer;
    }

    @Override
    public void write(ByteBuf destination) {
        destination.ensureWritable(this.buffer.readableBytes());
        // duplicate shares the bytes but has its own reader index, so this buffer stays readable
        // for later writes.
        destination.writeBytes(this.buffer.duplicate());
    }

    public int size() {
        return this.buffer.readableBytes();
    }

    @Override
    public void flush() {
        this.buffer.release();
    }
}
