package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketWrapper2 implements PacketInterceptor {

    private final KeyedPacketWriter writer;

    public PacketWrapper2(KeyedPacketWriter writer) {
        this.writer = writer;
    }

    @Override
    public void encode(ByteBuf out, ProtocolVersion version) {
        this.writer.write(out, version);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }
}
