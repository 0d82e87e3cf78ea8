/*
 * Shared singleton encoder that turns each outgoing VarIntPacket into bytes by letting the packet
 * write itself into the buffer. The private constructor restricts callers to the one instance from
 * getInstance, and encode simply delegates to writePacket.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@Sharable
public class PacketEncoder4 extends MessageToByteEncoder<VarIntPacket> {

    private static final PacketEncoder4 INSTANCE = new PacketEncoder4();

    private PacketEncoder4() {
    }

    public static PacketEncoder4 getInstance() {
        return INSTANCE;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, VarIntPacket packet, ByteBuf out) {
        writePacket(ctx, packet, out);
    }

    /**
     * The packet alone decides the byte layout; out is the buffer that MessageToByteEncoder
     * allocates and sends on.
     */
    protected void writePacket(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) {
        msg.write(out);
    }
}
