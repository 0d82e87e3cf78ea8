/*
 * A sharable VarIntPacket encoder whose static initializer creates the PacketEncoder6 instance
 * that getInstance returns. Encode delegates to encodePacket, and writeMessage serializes a packet
 * onto the output buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class SharedPacketEncoder
        extends MessageToByteEncoder<VarIntPacket> {

    private static PacketEncoder6 instance;

    static {
        // This runs once when the class initializes, so the instance exists before any getInstance
        // call made through this class returns.
        PacketEncoder6.instance = new PacketEncoder6();
    }

    public static PacketEncoder6 getInstance() {
        return PacketEncoder6.instance;
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object o, ByteBuf byteBuf) {
        ((PacketEncoder6) (Object) this).encodePacket(channelHandlerContext, (VarIntPacket) o, byteBuf);
    }

    /**
     * The packet writes its own bytes, so the wire format is decided by VarIntPacket.write.
     */
    protected void writeMessage(ChannelHandlerContext channelHandlerContext, VarIntPacket varIntPacket, ByteBuf byteBuf) {
        varIntPacket.write(byteBuf);
    }
}
