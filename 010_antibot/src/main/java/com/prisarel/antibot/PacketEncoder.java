package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class PacketEncoder implements NetworkPacket {

    private final PacketWriter2 writer;

    @Generated
    public PacketEncoder(PacketWriter2 writer) {
        this.writer = writer;
    }

    @Override
    public AntiBotMode getState() {
        return AntiBotMode.DELEGATED;
    }

    @Override
    public void encode(ByteBuf buf, ProtocolVersion2 protocolVersion) {
        this.writer.write(buf, protocolVersion);
    }
}
