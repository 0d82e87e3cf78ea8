/*
 * Copies a payload into a new buffer that starts with the payload's readable length as a VarInt,
 * followed by the payload bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class LengthPrefixedBuffer implements BufferHolder {

    private final ByteBuf byteBuf;

    /**
     * Takes ownership of out and releases it in finally, even if writing fails. For n readable
     * bytes, the buffer's initial and maximum capacity are both varIntLength(n)+n, so it never
     * grows.
     */
    public LengthPrefixedBuffer( final ByteBufAllocator ctx, final ByteBuf out ) {
        final int length = out.readableBytes();
        final int packetLength = BufferHolder.varIntLength( length ) + length;
        final ByteBuf finalBuffer = ctx.ioBuffer( packetLength, packetLength );
        try {
            ByteBufWriter.writeVarInt( finalBuffer, length );
            finalBuffer.writeBytes( out );
            this.byteBuf = finalBuffer;
        } finally {
            out.release();
        }
    }

    @Override
    public ByteBuf getBuffer() {
        return this.byteBuf;
    }

    @Override
    public void release() {
        throw new UnsupportedOperationException();
    }

}
