/*
 * Frames each outgoing ByteBuf by writing its readable length as a VarInt, followed by its bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * It has no instance fields, so one shared INSTANCE can sit in many pipelines.
 */
@ChannelHandler.Sharable
public class VarIntFrameEncoder extends MessageToByteEncoder<ByteBuf> {
    private static int seedG;
    private static int cipherKeySeed;
    private static int intSeedI;
    private static int zeroOffset;
    private static int emptyArrayLength;
    private static int defaultThreshold;
    private static int seedH;
    private static int seedD;
    public static final VarIntFrameEncoder INSTANCE;
    private static int intSeedF;

    static {
        defaultThreshold = -520193 >>> 76 | -520193 << ~76 + 1;
        zeroOffset = Integer.reverse(Integer.MIN_VALUE);
        cipherKeySeed = Integer.reverse(262143);
        seedD = Integer.reverse(1073741824);
        emptyArrayLength = Integer.reverse(2047);
        intSeedF = (1536 >>> 73 | 1536 << -73) & ~0;
        seedG = 3840 >>> 44 | 3840 << -44;
        seedH = (32 >>> 35 | 32 << ~35 + 1) & ~0;
        intSeedI = (1280 >>> 8 | 1280 << -8) & ~0;
        INSTANCE = new VarIntFrameEncoder();
    }

    @Override
    protected void encode(ChannelHandlerContext context, ByteBuf msg, ByteBuf out) {
        this.encodeFrame(context, msg, out);
    }

    // Number of bytes the value takes when written as a VarInt.
    private static int varIntSize(int value) {
        // The masks are tested in order, and the first one that leaves no bits set decides the
        // size, so larger values fall through to later branches.
        if ((value & defaultThreshold) == 0) {
            return zeroOffset;
        } else if ((value & cipherKeySeed) == 0) {
            return seedD;
        } else if ((value & emptyArrayLength) == 0) {
            return intSeedF;
        } else {
            return (value & seedG) == 0 ? seedH : intSeedI;
        }
    }

    // Writes the frame prefixed with its length as a VarInt.
    protected void encodeFrame(ChannelHandlerContext context, ByteBuf buf, ByteBuf out) {
        int readableBytes = buf.readableBytes();
        // Reserving room for the prefix and payload together means at most one buffer growth
        // covers both writes.
        out.ensureWritable(varIntSize(readableBytes) + readableBytes);
        PacketIO.writeVarInt(out, readableBytes);
        // Copies the readable bytes and advances buf's reader index past them.
        out.writeBytes(buf);
    }
}
