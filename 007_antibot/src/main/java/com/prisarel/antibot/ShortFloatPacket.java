package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ShortFloatPacket implements TrafficTracker {

    private final short tag;
    private final float weight;

    @Override
    public void process(ByteBuf buf, ProtocolVersion version) {
        buf.writeByte(tag);
        buf.writeFloat(weight);
    }

    @Override
    public PacketType snapshot() {
        return PacketType.OUTGOING;
    }
}
