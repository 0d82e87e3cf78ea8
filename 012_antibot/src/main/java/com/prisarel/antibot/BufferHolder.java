/*
 * Builds an outgoing packet buffer that starts with a VarInt length. Bodies below the threshold
 * are stored raw after a zero prefix, while larger ones are compressed after their uncompressed
 * length. It always releases the input and then wraps the output in PrefixedBuffer, which receives
 * release and toByteBuf.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class BufferHolder implements VarIntPacket {

    /**
     * Integer.reverse(MIN_VALUE) is 1, the size of the one-byte VarInt zero.
     */
    private static final int DUMMY_INT1 = Integer.reverse(Integer.MIN_VALUE);
    private static final int DUMMY_INT2 = Integer.reverse(0);

    private final PrefixedBuffer delegate;

    public BufferHolder(ByteBufAllocator alloc, PacketCompressor packetCompressor, int compressionThreshold, ByteBuf in) {
        ByteBuf out;
        try {
            int readableBytes = in.readableBytes();
            if (readableBytes < compressionThreshold) {
                // With a threshold of 256 and a 100-byte body, the buffer asks for 101 bytes, a 0
                // marker plus the raw bytes.
                out = alloc.ioBuffer(readableBytes + DUMMY_INT1);
                PacketBufWriter.writeVarInt(out, DUMMY_INT2);
                out.writeBytes(in);
            } else {
                // This is only a capacity hint, since the compressed output can be shorter or
                // longer.
                int expectedCapacity = readableBytes + VarIntPacket.varIntSize(readableBytes);
                out = alloc.ioBuffer(expectedCapacity);
                PacketBufWriter.writeVarInt(out, readableBytes);
                packetCompressor.compress(in, out);
            }
        } finally {
            // The input is released even if allocation or compression throws, so this constructor
            // owns in.
            in.release();
        }
        // The wrapper takes over out.
        this.delegate = new PrefixedBuffer(out.alloc(), out);
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public ByteBuf toByteBuf() {
        return delegate.toByteBuf();
    }
}
