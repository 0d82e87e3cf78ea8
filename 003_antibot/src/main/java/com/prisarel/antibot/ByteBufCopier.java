/*
 * Builds one outgoing frame from a payload and wraps it in a LengthPrefixedBuffer, which flush and
 * getBuffer delegate to. Payloads shorter than the threshold are copied raw after a varint of
 * zero. Longer ones get their uncompressed length as a varint, followed by the compressor's
 * output.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ByteBufCopier implements Frame {

    private static int padding = Integer.reverse(Integer.MIN_VALUE);
    private final LengthPrefixedBuffer delegate;
    private static int fillValue = Integer.reverse(0);

    public ByteBufCopier(ByteBufAllocator alloc, PacketCompressor compressor, int treshold, ByteBuf data) {
        ByteBuf out;
        try {
            int uncompressedLen = data.readableBytes();
            if (uncompressedLen < treshold) {
                // padding is Integer.reverse(MIN_VALUE), which is 1: room for the single byte of
                // the zero varint.
                out = alloc.ioBuffer(uncompressedLen + padding);
                ByteBufCodec.writeVarInt(out, fillValue);
                out.writeBytes(data);
            } else {
                out = alloc.ioBuffer(uncompressedLen + Frame.varIntSize(uncompressedLen));
                ByteBufCodec.writeVarInt(out, uncompressedLen);
                compressor.compress(data, out);
            }
        } finally {
            // The input is released even when allocation or compression throws, so callers must
            // not touch data afterwards.
            data.release();
        }

        this.delegate = new LengthPrefixedBuffer(out.alloc(), out);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public ByteBuf getBuffer() {
        return delegate.getBuffer();
    }
}
