package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class BufferWrapper implements BufferCapacityPolicy {

    private static final int PROTOCOL_ID = 0;

    /**
     * Rotating 8192 right by 77, which is 13 mod 32, gives 1: the single byte that a varint 0
     * occupies.
     */
    private static final int EXTRA_BYTES =
            8192 >>> 77 | 8192 << ~77 + 1;
    private final LengthPrefixedBuffer delegate;

    /**
     * Takes ownership of data and always releases it, even when allocation or deflate throws.
     */
    public BufferWrapper(
            ByteBufAllocator baseAllocator,
            ZlibCodec perfWrapper,
            int compressThreshold,
            ByteBuf data
    ) {
        ByteBuf payload;
        try {
            int bodyLen = data.readableBytes();
            // Only bodies strictly below the threshold skip deflate, so a threshold of 0 or less
            // compresses everything, including empty bodies.
            if (bodyLen < compressThreshold) {
                payload = baseAllocator.ioBuffer(bodyLen + EXTRA_BYTES);
                FrameLengthReader.writeVarInt(payload, PROTOCOL_ID);
                payload.writeBytes(data);
            } else {
                payload = baseAllocator.ioBuffer(bodyLen + BufferCapacityPolicy.extraCapacity(bodyLen));
                // The prefix is the uncompressed length; the other branch writes 0 instead.
                FrameLengthReader.writeVarInt(payload, bodyLen);
                perfWrapper.deflate(data, payload);
            }
        } finally {
            data.release();
        }
        delegate = new LengthPrefixedBuffer(payload.alloc(), payload);
    }

    @Override
    public void reset() {
        delegate.flush();
    }

    @Override
    public ByteBuf getBuffer() {
        return delegate.getBuffer();
    }
}
