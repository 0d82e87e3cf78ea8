/*
 * Netty outbound encoder that prefixes each outgoing ByteBuf frame with its length as a VarInt.
 * encode measures the readable bytes, reserves room for prefix plus payload using
 * VarIntLengthEncoder5.lengthFieldSize, writes the length through VarIntReader.writeVarInt and
 * then copies the payload. The static initializer fills the mask and size constants and the shared
 * INSTANCE held on VarIntLengthEncoder5, which the size lookup depends on.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Marked sharable because encode keeps no per-instance state, so one instance can sit in many
 * pipelines.
 */
@ChannelHandler.Sharable
public class VarIntLengthEncoder3 extends MessageToByteEncoder<ByteBuf>
{
    private static int lengthMask1;
    private static int lengthSize5;
    public static VarIntLengthEncoder5 INSTANCE;
    private static int lengthMask2;
    private static int lengthSize3;
    private static int lengthSize2;
    private static int lengthMask4;
    private static int lengthMask3;
    private static int lengthSize4;

    static {
        // Masks and prefix sizes used to pick the VarInt length of a frame.
        VarIntLengthEncoder5.LENGTH_MASK_1 = -8323073 >>> 48 | -8323073 << ~48 + 1;
        VarIntLengthEncoder5.LENGTH_SIZE_1 = 16777216 >>> 88 | 16777216 << ~88 + 1;
        VarIntLengthEncoder5.LENGTH_MASK_2 = Integer.reverse(262143);
        VarIntLengthEncoder5.LENGTH_SIZE_2 = (8192 >>> 236 | 8192 << ~236 + 1) & ~0;
        VarIntLengthEncoder5.LENGTH_MASK_3 = (2146435072 >>> 255 | 2146435072 << ~255 + 1) & ~0;
        VarIntLengthEncoder5.LENGTH_SIZE_3 = 384 >>> 135 | 384 << -135;
        VarIntLengthEncoder5.LENGTH_MASK_4 = Integer.reverse(15);
        VarIntLengthEncoder5.LENGTH_SIZE_4 = Integer.reverse(536870912);
        VarIntLengthEncoder5.LENGTH_SIZE_5 = (40960 >>> 77 | 40960 << -77) & ~0;
        VarIntLengthEncoder5.INSTANCE = new VarIntLengthEncoder5();
    }

    /**
     * Tests the masks in order and returns the size paired with the first mask that shares no bit
     * with n; if none match, the last size is the fallback, so the order of the checks decides
     * which size wins.
     */
    private static int varIntSize(final int n) {
        if ((n & VarIntLengthEncoder5.LENGTH_MASK_1) == 0x0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_1;
        }
        if ((n & VarIntLengthEncoder5.LENGTH_MASK_2) == 0x0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_2;
        }
        if ((n & VarIntLengthEncoder5.LENGTH_MASK_3) == 0x0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_3;
        }
        if ((n & VarIntLengthEncoder5.LENGTH_MASK_4) == 0x0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_4;
        }
        return VarIntLengthEncoder5.LENGTH_SIZE_5;
    }

    @Override
    protected void encode(final ChannelHandlerContext channelHandlerContext, final ByteBuf byteBuf, final ByteBuf byteBuf2) {
        // writeBytes below copies all of these bytes and moves the source's reader index to its
        // end.
        final int readableBytes = byteBuf.readableBytes();
        // Reserving room for prefix and payload together lets both writes below fit without
        // growing the buffer between them.
        byteBuf2.ensureWritable(VarIntLengthEncoder5.lengthFieldSize(readableBytes) + readableBytes);
        VarIntReader.writeVarInt(byteBuf2, readableBytes);
        byteBuf2.writeBytes(byteBuf);
    }
}
