/*
 * Turns raw buffers into length-prefixed frames and joins them into one combined buffer. Inputs
 * below the compression threshold are copied after a marker, and larger ones are deflated after
 * their var-int length. The constructor takes ownership of every input and releases it. The result
 * is then reached through toBuffer, getLength and clear, which all forward to the delegate.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * Bundles buffers, each prefixed with its uncompressed length (zero when the buffer is left uncompressed).
 */
public class PrefixedBufferBundle implements VarIntPacket {

    private static int LENGTH_PREFIX_SIZE;
    private static int ZERO_INDEX;
    private static int ZERO_MARKER;

    static {
        ZERO_INDEX = Integer.reverse(0);
        LENGTH_PREFIX_SIZE = 65536 >>> 80 | 65536 << -80;
        ZERO_MARKER = (0 >>> 145 | 0 << -145) & ~0;
    }

    private final CombinedBuffer delegate;

    public PrefixedBufferBundle(
            ByteBufAllocator allocator, ZlibStringCodec codec, int compressionThreshold, ByteBuf... bufs) {
        ByteBuf[] compressed = new ByteBuf[bufs.length];
        for (int index = ZERO_INDEX; index < bufs.length; index++) {
            ByteBuf buf = bufs[index];
            // The finally block releases each input even when deflating throws, so callers must
            // not release or reuse the buffers they pass in.
            try {
                int readableBytes = buf.readableBytes();
                ByteBuf buf1;
                // With a threshold of 256, a 100-byte buffer takes this copy branch, while a
                // 256-byte buffer is deflated.
                if (readableBytes < compressionThreshold) {
                    buf1 = allocator.ioBuffer(readableBytes + LENGTH_PREFIX_SIZE);
                    ByteBufCodec.writeVarInt(buf1, ZERO_MARKER);
                    buf1.writeBytes(buf);
                } else {
                    // buffers at or above the threshold are compressed after their length
                    buf1 = allocator.ioBuffer(readableBytes + VarIntPacket.varIntSize(readableBytes));
                    ByteBufCodec.writeVarInt(buf1, readableBytes);
                    codec.deflate(buf, buf1);
                }
                // Frames keep the input order, so the combined buffer lists them in the order they
                // were passed.
                compressed[index] = buf1;
            } finally {
                buf.release();
            }
        }
        delegate = new CombinedBuffer(allocator, compressed);
    }

    public int getLength() {
        return delegate.getLength();
    }

    @Override
    public ByteBuf toBuffer() {
        return delegate.toBuffer();
    }

    @Override
    public void clear() {
        delegate.clear();
    }
}
