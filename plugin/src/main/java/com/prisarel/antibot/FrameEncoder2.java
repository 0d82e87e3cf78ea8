/*
 * Netty encoder for outgoing ByteBuf messages that passes each message, with its context and
 * output buffer, to VarIntLengthEncoder5's encodeWithPrefix. Its static initializer sets the
 * length fields from fixed literals by bit rotation and bit reversal, then creates the shared
 * INSTANCE.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Sharable, so one instance can be placed in many pipelines.
 */
@ChannelHandler.Sharable
public class FrameEncoder2 extends MessageToByteEncoder<ByteBuf> {

    private static int LENGTH_MASK_1;
    private static int LENGTH_SIZE_5;
    /**
     * Assigned last in the static block, after every length field has been set.
     */
    public static final VarIntLengthEncoder5 INSTANCE;
    private static int LENGTH_MASK_2;
    private static int LENGTH_SIZE_3;
    private static int LENGTH_SIZE_2;
    private static int LENGTH_SIZE_1;
    private static int LENGTH_MASK_4;
    private static int LENGTH_MASK_3;
    private static int LENGTH_SIZE_4;

    static {
        // Java takes int shift counts modulo 32, and ~n + 1 equals -n, so each x >>> n | x << -n
        // line rotates x right by n modulo 32; a trailing & ~0 leaves the value unchanged.
        LENGTH_MASK_1 = -8323073 >>> 48 | -8323073 << ~48 + 1;
        LENGTH_SIZE_1 = 16777216 >>> 88 | 16777216 << ~88 + 1;
        LENGTH_MASK_2 = Integer.reverse(262143);
        LENGTH_SIZE_2 = (8192 >>> 236 | 8192 << ~236 + 1) & ~0;
        LENGTH_MASK_3 = (2146435072 >>> 255 | 2146435072 << ~255 + 1) & ~0;
        LENGTH_SIZE_3 = 384 >>> 135 | 384 << -135;
        LENGTH_MASK_4 = Integer.reverse(15);
        LENGTH_SIZE_4 = Integer.reverse(536870912);
        LENGTH_SIZE_5 = (40960 >>> 77 | 40960 << -77) & ~0;
        INSTANCE = new VarIntLengthEncoder5();
    }

    /**
     * Output goes into the buffer Netty supplies, through encodeWithPrefix.
     */
    @Override
    protected void encode(ChannelHandlerContext context, ByteBuf message, ByteBuf byteBuf) {
        ((VarIntLengthEncoder5) (Object) this).encodeWithPrefix(context, message, byteBuf);
    }
}
