/*
 * Immutable packet that writes a type byte followed by yaw and pitch as floats. Because write
 * ignores the protocol version, every version gets the same nine bytes (1 + 4 + 4).
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class LookPacket implements Packet {

    private final byte typeByte;
    private final float yaw;
    private final float pitch;

    public LookPacket(byte typeByte, float yaw, float pitch) {
        this.typeByte = typeByte;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.DEFAULT;
    }

    @Override
    public void write(ByteBuf packet, ProtocolVersion version) {
        packet.writeByte(typeByte);
        packet.writeFloat(yaw);
        packet.writeFloat(pitch);
    }
}
