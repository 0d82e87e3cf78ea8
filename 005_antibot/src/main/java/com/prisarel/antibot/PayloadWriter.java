package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class PayloadWriter {

    protected final String tag;
    private final PacketEncoder2 sink;

    @Generated
    public PayloadWriter(String tag, PacketEncoder2 sink) {
        this.tag = tag;
        this.sink = sink;
    }

    public void writeTo(ByteBuf buffer, PacketType packetType) {
        sink.write(buffer, packetType, tag);
    }
}
