/*
 * Serializes an angle packet as one type byte followed by two floats, offset X then offset Y. The
 * protocol version argument does not change this layout.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AnglePacket implements Packet {

    private final byte type;
    private final float offsetX;
    private final float offsetY;

    @Override
    public PacketType getType() {
        return PacketType.ANGLE;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion2 protocol) {
        buf.writeByte(type);
        buf.writeFloat(offsetX);
        buf.writeFloat(offsetY);
    }
}
