package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class StringArrayPacket implements Packet {

    private String[] values;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        values = PacketCodec2.readStringArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketCodec2.writeStringArray(buf, values);
    }

    @Generated
    public StringArrayPacket(String[] values) {
        this.values = values;
    }

    @Generated
    public StringArrayPacket() {
    }

    @Generated
    public String[] getValues() {
        return this.values;
    }
}
