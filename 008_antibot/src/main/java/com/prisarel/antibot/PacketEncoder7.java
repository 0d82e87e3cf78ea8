/*
 * Netty encoder that turns VarIntPacket messages into bytes. Every call to encode is passed on to
 * encodePacket with the same context, message and output buffer, and one eagerly built instance is
 * handed out by instance().
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Sharable lets the single instance sit in many channel pipelines at once, so it must hold no
 * per-channel state.
 */
@ChannelHandler.Sharable
public class PacketEncoder7 extends MessageToByteEncoder<VarIntPacket>
{

    private static PacketEncoder6 instance;

    static
    {
        PacketEncoder6.instance = new PacketEncoder6();
    }

    public static PacketEncoder6 instance()
    {
        return PacketEncoder6.instance;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out)
    {
        ((PacketEncoder6) (Object) this).encodePacket(ctx, msg, out);
    }

    /**
     * The private constructor blocks outside construction, so callers go through instance().
     */
    private PacketEncoder7()
    {
    }

}
