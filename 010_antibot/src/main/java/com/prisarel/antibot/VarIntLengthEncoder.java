/*
 * Netty encoder that writes each outgoing buffer behind a VarInt prefix holding its length; it
 * keeps no per-channel state, so one shared INSTANCE can serve every pipeline.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {

    /**
     * Integer.reverse turns each low-bit mask into a high-bit mask; this one covers bits 7 to 31,
     * so a zero result means the value fits in 7 bits.
     */
    private static final int limit1Mask = Integer.reverse(33_554_431);
    private static final int limit2Mask = Integer.reverse(262_143);
    private static final int limit3Mask = Integer.reverse(2_047);
    private static final int limit4Mask = Integer.reverse(15);
    private static final int size1 = 1;
    private static final int size2 = 2;
    private static final int size3 = 3;
    private static final int size4 = Integer.reverse(536_870_912);
    private static final int size5 = 5;

    public static final VarIntLengthEncoder INSTANCE = new VarIntLengthEncoder();

    protected void writeLengthPrefixed(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int readableBytes = msg.readableBytes();
        // Reserves prefix plus payload in one step; for 300 readable bytes, prefixSize gives 2, so
        // 302 bytes are reserved.
        out.ensureWritable(prefixSize(readableBytes) + readableBytes);
        PacketIO.writeVarInt(out, readableBytes);
        out.writeBytes(msg);
    }

    // Number of bytes the value takes when written as a VarInt.
    private static int prefixSize(int value) {
        if ((value & limit1Mask) == 0) {
            return size1;
        } else if ((value & limit2Mask) == 0) {
            return size2;
        } else if ((value & limit3Mask) == 0) {
            return size3;
        } else {
            // Negative values have the top bit set, so every mask matches and 5 is returned.
            return (value & limit4Mask) == 0 ? size4 : size5;
        }
    }

    protected void encode(ChannelHandlerContext client, ByteBuf in, ByteBuf buf) {
        writeLengthPrefixed(client, in, buf);
    }
}
