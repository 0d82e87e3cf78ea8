/*
 * Netty encoder that frames each outgoing buffer by first writing its readable byte count as a
 * VarInt and then the bytes themselves. A VarInt stores seven bits per byte, with the high bit set
 * on every byte except the last. The masks give the prefix size up front, so the output is grown
 * once before writing. Because the class is sharable, the static instance can serve many
 * pipelines.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class BufferEncoder extends MessageToByteEncoder<ByteBuf> {

    // Masks and sizes used to compute how many bytes a VarInt takes
    private static int oneByteMask = -128;
    private static int oneByte = 1;
    private static int twoBytesMask = -16384;
    private static int twoBytes = 2;
    private static int threeBytesMask = -2097152;
    private static int threeBytes = 3;
    private static int fourBytesMask = -268435456;
    private static int fourBytes = 4;
    private static int fiveBytes = 5;

    public static BufferEncoder instance = new BufferEncoder();

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        encodeWithPrefix(ctx, in, out);
    }

    // Writes the readable bytes prefixed with their length as a VarInt
    protected void encodeWithPrefix(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        int length = in.readableBytes();
        int prefixSize;
        // Each mask has every bit above the low 7, 14, 21 or 28 bits set. For example, a length of
        // 300 fails the one-byte test but passes the two-byte test, so it gets a 2-byte prefix.
        if ((length & oneByteMask) == 0) {
            prefixSize = oneByte;
        } else if ((length & twoBytesMask) == 0) {
            prefixSize = twoBytes;
        } else if ((length & threeBytesMask) == 0) {
            prefixSize = threeBytes;
        } else if ((length & fourBytesMask) == 0) {
            prefixSize = fourBytes;
        } else {
            prefixSize = fiveBytes;
        }
        out.ensureWritable(prefixSize + length);
        int value = length;
        // For 300, this writes 0xAC (the low seven bits, 44, plus 128), shifts the value to 2, and
        // then writes the final byte 2.
        while ((value & oneByteMask) != 0) {
            out.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        out.writeByte(value);
        out.writeBytes(in);
    }
}
