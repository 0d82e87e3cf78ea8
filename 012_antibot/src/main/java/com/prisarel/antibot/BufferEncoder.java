package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class BufferEncoder implements PacketListener {
    private final NettyPacket writer;

    @Override
    public void encode(ByteBuf byteBuf, PacketContext packetContext) {
        this.writer.writeTo(byteBuf, packetContext);
    }

    @Override
    public PacketState getCounter() {
        return PacketState.ENCODE;
    }

    @Generated
    public BufferEncoder(NettyPacket writer) {
        this.writer = writer;
    }
}
