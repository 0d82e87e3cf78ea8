package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarintLengthEncoder extends MessageToByteEncoder<ByteBuf> {

    private static int sizeMask1;
    public static final VarintLengthEncoder INSTANCE;
    private static int sizeBits4;
    private static int sizeMask2;
    private static int sizeBits1;
    private static int sizeMask3;
    private static int sizeMask0;
    private static int sizeBits5;
    private static int sizeBits2;
    private static int sizeBits3;

    static {
        sizeMask0 = -4065 >>> 133 | -4065 << -133;
        sizeBits1 = Integer.reverse(Integer.MIN_VALUE);
        sizeMask1 = -16776193 >>> 170 | -16776193 << ~170 + 1;
        sizeBits2 = Integer.reverse(1073741824);
        sizeMask2 = Integer.reverse(2047);
        sizeBits3 = Integer.reverse(-1073741824);
        sizeMask3 = Integer.reverse(15);
        sizeBits4 = 32768 >>> 77 | 32768 << -77;
        sizeBits5 = 83886080 >>> 152 | 83886080 << ~152 + 1;
        INSTANCE = new VarintLengthEncoder();
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        this.writeLengthPrefixed(ctx, msg, out);
    }

    private static int lengthPrefixSize(int value) {
        if ((value & sizeMask0) == 0) {
            return sizeBits1;
        }
        if ((value & sizeMask1) == 0) {
            return sizeBits2;
        }
        if ((value & sizeMask2) == 0) {
            return sizeBits3;
        }
        if ((value & sizeMask3) == 0) {
            return sizeBits4;
        }
        return sizeBits5;
    }

    protected void writeLengthPrefixed(ChannelHandlerContext ctx, ByteBuf payload, ByteBuf out) {
        int len = payload.readableBytes();
        out.ensureWritable(VarintLengthEncoder.lengthPrefixSize(len) + len);
        PacketCodec.writeVarInt(out, len);
        out.writeBytes(payload);
    }
}
