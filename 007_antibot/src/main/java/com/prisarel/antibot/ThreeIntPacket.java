/*
 * Message holding three ints that process writes in field order, as big-endian 4-byte values,
 * regardless of the protocol version. snapshot always reports PacketType.d.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ThreeIntPacket implements TrafficTracker {

    private final int valueA;

    private final int valueB;

    private final int valueC;

    @Override
    public void process(ByteBuf buf, ProtocolVersion rev) {
        buf.writeInt(this.valueA);
        buf.writeInt(this.valueB);
        buf.writeInt(this.valueC);
    }

    @Override
    public PacketType snapshot() {
        return PacketType.d;
    }
}
