/*
 * A sharable Netty encoder for VarIntPacket messages that forwards each packet and the output
 * buffer to PacketEncoder6.encodePacket. getInstance returns PacketEncoder6's static instance, and
 * the private constructor stops outside code from creating one.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Sharable allows one instance to be added to many pipelines, so no per-channel state may live in
 * it.
 */
@ChannelHandler.Sharable
public class OutboundEncoder
        extends MessageToByteEncoder<VarIntPacket> {

    private static PacketEncoder6 instance;

    public static PacketEncoder6 getInstance() {
        return PacketEncoder6.instance;
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object o, ByteBuf byteBuf) {
        ((PacketEncoder6) (Object) this).encodePacket(channelHandlerContext, (VarIntPacket) o, byteBuf);
    }

    private OutboundEncoder() {
    }
}
