/*
 * Netty outbound encoder that writes VarIntPacket messages into the outgoing ByteBuf by having
 * each packet serialize itself.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class PacketEncoder8 extends MessageToByteEncoder<VarIntPacket> {

    private static final PacketEncoder6 instance = new PacketEncoder6();

    public static PacketEncoder6 getInstance() {
        return instance;
    }

    /**
     * Netty calls this for each outbound VarIntPacket, and it delegates through a PacketEncoder6
     * view of this object to encodePacket.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, VarIntPacket packet, ByteBuf out) {
        ((PacketEncoder6) (Object) this).encodePacket(ctx, packet, out);
    }

    protected void encodePacket(ChannelHandlerContext ctx, VarIntPacket packet, ByteBuf buf) {
        packet.write(buf);
    }
}
