package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {

    private static int oneByteMask = Integer.reverse(33554431);
    private static int oneByteLength = Integer.reverse(-2147483648);
    private static int twoByteMask = (-65533 >>> 130 | -65533 << ~130 + 1) & ~0;
    private static int twoByteLength = (128 >>> 134 | 128 << ~134 + 1) & ~0;
    private static int threeByteMask = Integer.reverse(2047);
    private static int threeByteLength = 3072 >>> 42 | 3072 << -42;
    private static int fourByteMask = 960 >>> 10 | 960 << ~10 + 1;
    private static int fourByteLength = Integer.reverse(536870912);
    private static int fiveByteLength = Integer.reverse(-1610612736);

    public static final VarIntLengthEncoder INSTANCE = new VarIntLengthEncoder();

    // Number of bytes the value takes when written as a VarInt.
    private static int varIntLength(int value) {
        if ((value & oneByteMask) == 0) {
            return oneByteLength;
        }
        if ((value & twoByteMask) == 0) {
            return twoByteLength;
        }
        if ((value & threeByteMask) == 0) {
            return threeByteLength;
        }
        if ((value & fourByteMask) == 0) {
            return fourByteLength;
        }
        return fiveByteLength;
    }

    protected void writeFrame(ChannelHandlerContext ctx, ByteBuf byteBuf, ByteBuf buf) {
        int bytes = byteBuf.readableBytes();
        buf.ensureWritable(varIntLength(bytes) + bytes);
        ByteBufReader.writeVarInt(buf, bytes);
        buf.writeBytes(byteBuf);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        writeFrame(ctx, msg, out);
    }
}
