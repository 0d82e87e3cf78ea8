/*
 * Netty outbound encoder that turns VarIntPacket messages into bytes. Each packet writes itself
 * into the buffer that MessageToByteEncoder allocates. It is marked sharable because it keeps no
 * per-channel state.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@Sharable
public class MessageEncoder extends MessageToByteEncoder<VarIntPacket> {

    private static final PacketEncoder6 INSTANCE = new PacketEncoder6();

    public static PacketEncoder6 getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so no code outside the class can create an instance.
     */
    private MessageEncoder() {

    }

    protected void encode(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) {
        msg.write(out);
    }
}
