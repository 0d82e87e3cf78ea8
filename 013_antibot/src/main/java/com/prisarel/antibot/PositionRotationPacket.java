/*
 * Serializes a play-state packet with a position, yaw, pitch and the slot value, and lays out the
 * fields according to the protocol version passed to write. The constructor stores the values.
 * write then decides where slot goes as a VarInt, whether three zero doubles follow the
 * coordinates, whether an int or a byte follows the rotation, and whether a trailing boolean is
 * added.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PositionRotationPacket implements Packet {
    private static int defaultByte = (0 >>> 152 | 0 << -152) & ~0;
    private static int entityId = (0 >>> 114 | 0 << -114) & ~0;
    private static int flags = (8192 >>> 109 | 8192 << -109) & ~0;

    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final int slot;

    public PositionRotationPacket(double x, double y, double z, float yaw, float pitch, int slot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.slot = slot;
    }

    @Override
    public ProtocolState getState() {
        return ProtocolState.PLAY;
    }

    @Override
    public void write(ByteBuf buf, PacketType protocolVersion) {
        // From TELEPORT_ID_FIRST on, slot leads the packet. For versions from TELEPORT_ID_LAST up
        // to just below TELEPORT_ID_FIRST it is written after the rotation instead, and older
        // versions leave it out.
        if (protocolVersion.isAtLeast(PacketType.TELEPORT_ID_FIRST)) {
            PacketBuffers.writeVarInt(buf, slot);
        }

        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        if (protocolVersion.isAtLeast(PacketType.TELEPORT_ID_FIRST)) {
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeDouble(0);
        }
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);

        if (protocolVersion.isAtLeast(PacketType.TELEPORT_ID_FIRST)) {
            buf.writeInt(entityId);
        } else {
            buf.writeByte(defaultByte);
        }

        if (protocolVersion.isAtLeast(PacketType.TELEPORT_ID_LAST) && protocolVersion.isBelow(PacketType.TELEPORT_ID_FIRST)) {
            PacketBuffers.writeVarInt(buf, slot);
        }

        // The boolean is written only inside the inclusive EXTRA_FLAG_FROM to EXTRA_FLAG_UNTIL
        // range, and its value comes from the static flags field.
        if (protocolVersion.isAtLeast(PacketType.EXTRA_FLAG_FROM) && protocolVersion.isAtMost(PacketType.EXTRA_FLAG_UNTIL)) {
            buf.writeBoolean(flags != 0);
        }
    }
}
