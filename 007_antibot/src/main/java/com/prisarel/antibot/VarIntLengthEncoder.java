/*
 * Netty encoder that frames each outgoing buffer: it writes the buffer's readable length as a
 * VarInt, then the bytes themselves. The class keeps no per-channel state, so the single INSTANCE
 * can be shared across pipelines, as the Sharable annotation allows.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Encoder used to prepend a VarInt length field to {@link ByteBuf} instances.
 */
@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {

    // Masks for the values that fit in one to four VarInt bytes, and the matching byte counts.
    private static int oneByteMask = Integer.reverse(33554431);

    private static int oneByte = 128 >>> 7 | 128 << -7;

    private static int twoByteMask = (-2097025 >>> 199 | -2097025 << -199) & ~0;

    private static int twoBytes = (16384 >>> 173 | 16384 << -173) & ~0;

    private static int threeByteMask = 16769024 >>> 216 | 16769024 << -216;

    private static int threeBytes = (12288 >>> 108 | 12288 << -108) & ~0;

    private static int fourByteMask = Integer.reverse(15);

    private static int fourBytes = (2 >>> 95 | 2 << ~95 + 1) & ~0;

    private static int fiveBytes = 10 >>> 33 | 10 << -33;

    public static final VarIntLengthEncoder INSTANCE = new VarIntLengthEncoder();

    /**
     * Checks the value against progressively wider masks and returns the byte count for the first
     * mask that leaves no bits set. Values that pass no mask fall through to five bytes.
     */
    private static int lengthFieldSize(int value) {
        if ((value & oneByteMask) == 0)
            return oneByte;
        if ((value & twoByteMask) == 0)
            return twoBytes;
        if ((value & threeByteMask) == 0)
            return threeBytes;
        if ((value & fourByteMask) == 0)
            return fourBytes;
        return fiveBytes;
    }

    protected void encodeFrame(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int i = msg.readableBytes();
        // Reserving space for the prefix and payload together before writing means out does not
        // have to grow between the two writes.
        out.ensureWritable(i + lengthFieldSize(i));
        PacketCodec.writeVarInt(out, i);
        // Copying advances msg's reader index. MessageToByteEncoder releases msg after encode
        // returns, so the message must not be retained here.
        out.writeBytes(msg);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        encodeFrame(ctx, msg, out);
    }
}
