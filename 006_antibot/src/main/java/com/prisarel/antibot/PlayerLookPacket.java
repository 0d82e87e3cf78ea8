/*
 * Serializes a player look packet as a flags byte, then yaw and pitch floats, the same for every
 * protocol.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PlayerLookPacket implements OutgoingPacket {

    private final float yaw, pitch;
    private final byte flags;

    @Override
    public PacketType getPacketType() {
        return PacketType.PLAYER_LOOK;
    }

    public PlayerLookPacket(byte flags, float yaw, float pitch) {
        this.flags = flags;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void write(ByteBuf buf, ProtocolFeature protocol) {
        // Nine bytes in all: one flag byte, then two four-byte floats.
        buf.writeByte(this.flags);
        buf.writeFloat(this.yaw);
        buf.writeFloat(this.pitch);
    }
}
