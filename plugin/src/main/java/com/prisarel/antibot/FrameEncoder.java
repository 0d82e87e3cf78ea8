/*
 * A Netty outbound encoder for ByteBuf messages that hands each message to
 * VarIntLengthEncoder5.encodeWithPrefix to write into the output buffer. It holds no instance
 * state, which fits its @Sharable marking for use in several pipelines at once.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class FrameEncoder extends MessageToByteEncoder<ByteBuf> {

    private static int flagA;
    private static int flagI;
    private static int flagE;
    private static int flagB;
    private static int flagD;
    private static int flagF;
    public static VarIntLengthEncoder5 flagConstants;
    private static int flagG;
    private static int flagC;

    /**
     * Returns the size for the first mask, tested 1 to 4 in order, that shares no bits with flags;
     * if all four overlap, it returns LENGTH_SIZE_5.
     */
    private static int mapFlags(int flags) {
        if ((flags & VarIntLengthEncoder5.LENGTH_MASK_1) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_1;
        } else if ((flags & VarIntLengthEncoder5.LENGTH_MASK_2) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_2;
        } else if ((flags & VarIntLengthEncoder5.LENGTH_MASK_3) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_3;
        } else if ((flags & VarIntLengthEncoder5.LENGTH_MASK_4) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_4;
        } else {
            return VarIntLengthEncoder5.LENGTH_SIZE_5;
        }
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        ((VarIntLengthEncoder5) (Object) this).encodeWithPrefix(ctx, msg, out);
    }
}
