/*
 * Writes a VarInt header and then the packet body, either copied as is or deflated, depending on
 * whether its size is below `threshold`. The result is wrapped in a BufferedPacket, and `flush`
 * and `write` are passed on to it. The constructor takes ownership of `msg` and always releases
 * it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class BufferCopier implements VarIntPacket {

    final BufferedPacket delegate;

    static int zeroFlag = Integer.reverse(0);
    /**
     * Integer.reverse moves the sign bit to bit zero, so this is 1, the byte size of a VarInt 0;
     * `zeroFlag` is 0.
     */
    static int oneValue = Integer.reverse(Integer.MIN_VALUE);

    public BufferCopier(ByteBufAllocator alloc, InvalidTag compressor, int threshold, ByteBuf msg) {
        ByteBuf out;

        try {
            int initialBytes = msg.readableBytes();
            if (initialBytes < threshold) {
                // Below the threshold the payload is copied as is, prefixed by a zero length marker
                int totalBytes = initialBytes + oneValue;
                int flagBytes = zeroFlag;
                out = alloc.ioBuffer(totalBytes);
                ByteBufCodec.writeVarInt(out, flagBytes);
                out.writeBytes(msg);
            } else {
                // The VarInt holds the uncompressed length; the capacity is only a starting size,
                // because the deflated output can be longer or shorter.
                int totalBytes = initialBytes + VarIntPacket.varIntSize(initialBytes);
                out = alloc.ioBuffer(totalBytes);
                ByteBufCodec.writeVarInt(out, initialBytes);
                compressor.deflate(msg, out);
            }
        } finally {
            // Because this is in finally, `msg` is freed even when `deflate` or a write throws.
            msg.release();
        }

        this.delegate = new BufferedPacket(out);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void write(ByteBuf buf) {
        delegate.write(buf);
    }

}
