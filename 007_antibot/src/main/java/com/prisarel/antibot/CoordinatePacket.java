/*
 * Writes a coordinate packet into a Netty buffer as one float scale followed by two varint
 * positions, the same bytes for any protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CoordinatePacket implements TrafficTracker {
    private final float scale;
    private final int posX;
    private final int posY;

    @Override
    public void process(ByteBuf buf, ProtocolVersion version) {
        // Write order sets the wire layout, so a reader must take scale, then X, then Y.
        buf.writeFloat(this.scale);
        ByteBufCodec2.writeVarint(buf, this.posX);
        ByteBufCodec2.writeVarint(buf, this.posY);
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.COORDINATE;
    }
}
