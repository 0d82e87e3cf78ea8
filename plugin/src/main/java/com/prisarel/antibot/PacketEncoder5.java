package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class PacketEncoder5 extends MessageToByteEncoder<VarIntPacket> {

    private static final PacketEncoder5 instance;

    public static PacketEncoder5 getInstance() {
        return instance;
    }

    static {
        instance = new PacketEncoder5();
    }

    @Override
    protected void encode(ChannelHandlerContext context, VarIntPacket packet, ByteBuf buffer) {
        writeEncoded(context, packet, buffer);
    }

    protected void writeEncoded(ChannelHandlerContext context, VarIntPacket packet, ByteBuf buffer) {
        packet.write(buffer);
    }

    private PacketEncoder5() {
    }
}
