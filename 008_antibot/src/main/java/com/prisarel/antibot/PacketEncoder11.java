/*
 * A Netty encoder for VarIntPacket messages that hands each packet and the output buffer to
 * PacketEncoder6.encodePacket. It does this by casting itself to PacketEncoder6.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Marked Sharable, so one instance may sit in many channel pipelines at once and must hold no
 * per-channel state.
 */
@ChannelHandler.Sharable
public class PacketEncoder11
extends MessageToByteEncoder<VarIntPacket> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        ((PacketEncoder6)((Object)this)).encodePacket(ctx, (VarIntPacket)msg, out);
    }

    private static PacketEncoder6 handler;

    /**
     * With this private constructor, only code inside this class can create instances.
     */
    private PacketEncoder11() {
    }
}
