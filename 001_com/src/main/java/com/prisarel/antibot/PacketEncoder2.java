package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketEncoder2 implements PacketInterceptor {

    private final KeyedPacketWriter delegate;

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    public PacketEncoder2(KeyedPacketWriter delegate) {
        this.delegate = delegate;
    }

    @Override
    public void encode(ByteBuf buffer, ProtocolVersion protocol) {
        delegate.write(buffer, protocol);
    }
}
