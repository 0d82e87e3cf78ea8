/*
 * A rotation packet holding a kind byte, a yaw and a pitch, always reported as
 * PacketType.ROTATION.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class RotationPacket implements Packet {
    private final byte kind;
    private final float yaw;
    private final float pitch;

    @Override
    public PacketType getKind()
    {
        return PacketType.ROTATION;
    }

    @Override
    public void writeTo(ByteBuf byteBuf, PacketContext packetContext) {
        // The wire order is the kind byte, then pitch, then yaw as floats. This matches the
        // constructor's (kind, pitch, yaw) argument order, not the order the fields are declared
        // in.
        byteBuf.writeByte(kind);
        byteBuf.writeFloat(pitch);
        byteBuf.writeFloat(yaw);
    }

    public RotationPacket(byte kind, float pitch, float yaw)
    {
        this.kind = kind;
        this.pitch = pitch;
        this.yaw = yaw;
    }
}
