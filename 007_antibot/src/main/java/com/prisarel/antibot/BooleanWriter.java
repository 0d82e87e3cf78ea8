package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class BooleanWriter implements TrafficTracker {

    private final boolean value;

    @Generated
    public BooleanWriter(boolean value) {
        this.value = value;
    }

    @Override
    public PacketType snapshot() {
        return PacketType.BOOLEAN;
    }

    @Override
    public void process(ByteBuf buf, EncodingOptions options) {
        buf.writeBoolean(value);
    }
}
