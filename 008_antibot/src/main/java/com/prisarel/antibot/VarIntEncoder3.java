/*
 * A sharable Netty encoder whose static block sets the masks, size constants and INSTANCE
 * singleton on VarIntLengthEncoder5. Its encode method hands every message to encodeWithPrefix.
 * lengthFor tests a value against the masks in a fixed order and returns the size paired with the
 * first mask that shares no bits with it, falling back to LENGTH_SIZE_5.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntEncoder3 extends MessageToByteEncoder<ByteBuf> {
    public static VarIntLengthEncoder5 instance;
    private static int sizeOneByte;
    private static int sizeTwoBytes;
    private static int sizeThreeBytes;
    private static int oneByteLimit;
    private static int twoByteLimit;

    static {
        // These use the same rotate-right form as elsewhere, with shift distances counted modulo
        // 32, or Integer.reverse to mirror the bit order.
        VarIntLengthEncoder5.LENGTH_MASK_1 = (-8323073 >>> 48) | (-8323073 << ~48 + 1);
        VarIntLengthEncoder5.LENGTH_SIZE_1 = (0x1000000 >>> 88) | (0x1000000 << ~88 + 1);
        VarIntLengthEncoder5.LENGTH_MASK_2 = Integer.reverse(0x3FFFF);
        VarIntLengthEncoder5.LENGTH_SIZE_2 = ((0x2000 >>> 236) | (0x2000 << ~236 + 1)) & ~0;
        VarIntLengthEncoder5.LENGTH_MASK_3 = ((0x7FF00000 >>> 255) | (0x7FF00000 << ~255 + 1)) & ~0;
        VarIntLengthEncoder5.LENGTH_SIZE_3 = (0x180 >>> 135) | (0x180 << -135);
        VarIntLengthEncoder5.LENGTH_MASK_4 = Integer.reverse(0xF);
        VarIntLengthEncoder5.LENGTH_SIZE_4 = Integer.reverse(0x20000000);
        VarIntLengthEncoder5.LENGTH_SIZE_5 = ((0xA000 >>> 77) | (0xA000 << -77)) & ~0;
        // INSTANCE is built only after all the mask and size constants have been assigned.
        VarIntLengthEncoder5.INSTANCE = new VarIntLengthEncoder5();
    }

    /**
     * The first mask whose AND with the value is zero decides the result, so reordering these
     * checks changes the returned size.
     */
    private static int lengthFor(int value) {
        if ((value & VarIntLengthEncoder5.LENGTH_MASK_1) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_1;
        } else if ((value & VarIntLengthEncoder5.LENGTH_MASK_2) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_2;
        } else if ((value & VarIntLengthEncoder5.LENGTH_MASK_3) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_3;
        }
        return (value & VarIntLengthEncoder5.LENGTH_MASK_4) == 0 ? VarIntLengthEncoder5.LENGTH_SIZE_4 : VarIntLengthEncoder5.LENGTH_SIZE_5;
    }

    /**
     * The cast through Object compiles whatever the class relation is. At run time it succeeds
     * only if this object is a VarIntLengthEncoder5; otherwise it throws ClassCastException.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        ((VarIntLengthEncoder5) (Object) this).encodeWithPrefix(ctx, msg, out);
    }
}
