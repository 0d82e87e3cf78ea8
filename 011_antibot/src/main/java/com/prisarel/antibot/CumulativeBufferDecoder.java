/*
 * Puts a length marker in front of a body and holds the result in a LengthPrefixedBuffer, which
 * this class exposes and releases. The constructor takes ownership of the source buffer and
 * releases it even if allocation or copying fails, so callers must not release it again.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class CumulativeBufferDecoder implements BufferHolder {

    private final LengthPrefixedBuffer accumulated;
    private static int extraCapacity = (16777216 >>> 152 | 16777216 << -152) & ~0;
    private static int padding = Integer.reverse(0);

    @Override
    public void release() {
        this.accumulated.release();
    }

    public CumulativeBufferDecoder(ByteBufAllocator alloc, BufferCopier copier, int threshold, ByteBuf source) {
        ByteBuf final_;

        try {
            int totalLength = source.readableBytes();

            // With threshold 256, a 100-byte body is copied raw behind the zero marker, while a
            // 300-byte body gets the prefix 300 and goes through copier.
            if (totalLength < threshold) {
                // Below the threshold the data is written as-is behind a zero length marker
                final_ = alloc.ioBuffer(totalLength + extraCapacity);

                BufferCodec.writeVarInt(final_, padding);
                final_.writeBytes(source);
            } else {
                final_ = alloc.ioBuffer(totalLength + BufferHolder.varIntLength(totalLength));

                BufferCodec.writeVarInt(final_, totalLength);
                copier.copy(source, final_);
            }
        } finally {
            source.release();
        }
        this.accumulated = new LengthPrefixedBuffer(final_.alloc(), final_);
    }

    @Override
    public ByteBuf getBuffer() {
        return this.accumulated.getBuffer();
    }
}
