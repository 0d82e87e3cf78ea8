package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DelegatingPacket implements TrafficTracker {

    private final PacketSerializer writer;

    @Override
    public void process(ByteBuf buf, ProtocolVersion version) {
        writer.encode(buf, version);
    }

    @Override
    public PacketType snapshot() {
        return PacketType.OUTGOING;
    }
}
