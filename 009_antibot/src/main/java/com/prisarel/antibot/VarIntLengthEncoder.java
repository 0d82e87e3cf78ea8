package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Holds no per-channel state, only static fields, so the one INSTANCE can sit in many pipelines at
 * once.
 */
@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {

    public static final VarIntLengthEncoder INSTANCE;

    private static int oneByteLen = Integer.reverse(Integer.MIN_VALUE); // 1
    private static int twoByteLen = (2097152 >>> 116 | 2097152 << -116) & ~0; // 2
    private static int threeByteLen = Integer.reverse(-1073741824); // 3
    private static int fourByteLen = 16384 >>> 44 | 16384 << ~44 + 1; // 4
    private static int fiveByteLen = (20 >>> 130 | 20 << ~130 + 1) & ~0; // 5
    private static int mask7 = 536870896 >>> 93 | 536870896 << -93; // 0xFFFFFF80
    private static int mask14 = Integer.reverse(262143); // 0xFFFFC000
    private static int mask21 = Integer.reverse(2047); // 0xFFE00000
    private static int mask28 = 960 >>> 74 | 960 << -74; // 0xF0000000

    static {
        INSTANCE = new VarIntLengthEncoder();
    }

    protected void writeFrame(ChannelHandlerContext context, ByteBuf msg, ByteBuf out) {
        int length = msg.readableBytes();
        // Reserving room for prefix and body together means out does not grow between the two
        // writes.
        out.ensureWritable(lengthPrefixSize(length) + length);
        PacketCodec.writeVarInt(out, length);
        out.writeBytes(msg);
    }

    // Number of bytes the VarInt form of the length takes.
    private static int lengthPrefixSize(int length) {
        // Each mask keeps the bits above 7, 14, 21 or 28. If none are set, the VarInt fits in 1 to
        // 4 bytes. For example, 300 has bits above 7 but none above 14, so it takes 2 bytes.
        if ((length & mask7) == 0) {
            return oneByteLen;
        } else if ((length & mask14) == 0) {
            return twoByteLen;
        } else if ((length & mask21) == 0) {
            return threeByteLen;
        } else if ((length & mask28) == 0) {
            return fourByteLen;
        } else {
            return fiveByteLen;
        }
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf msg, ByteBuf out) {
        writeFrame(channelHandlerContext, msg, out);
    }
}
