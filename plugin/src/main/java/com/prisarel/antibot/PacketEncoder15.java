/*
 * Netty encoder kept as one shared instance; each outgoing VarIntPacket writes itself into the
 * output buffer, so the encoder adds no framing of its own.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Sharable lets the single instance sit in many channel pipelines at once, since it keeps no
 * per-channel fields.
 */
@Sharable
public class PacketEncoder15 extends MessageToByteEncoder<VarIntPacket> {
    private static PacketEncoder15 instance;

    static {
        instance = new PacketEncoder15();
    }

    protected void encode(
        ChannelHandlerContext ctx,
        VarIntPacket packet,
        ByteBuf out
    ) {
        packet.write(out);
    }

    public static PacketEncoder15 getInstance() {
        return instance;
    }

    /**
     * Private, so the object from getInstance is the only instance.
     */
    private PacketEncoder15() {
    }
}
