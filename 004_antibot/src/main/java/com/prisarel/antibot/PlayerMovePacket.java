/*
 * Serializes a player position update whose byte layout is chosen by LoadMode. Coordinates and
 * angles are always written, while the entity id's place, three extra zero doubles, the width of a
 * trailing field and a final boolean depend on the mode's range. Instance fields are final, and
 * the static fields supply values shared by every packet.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PlayerMovePacket implements Packet {
    private static int legacyId = (0 >>> 227 | 0 << ~227 + 1) & ~0;
    private final double x;
    private final float yaw;
    private static int legacyByte = 0 >>> 171 | 0 << ~171 + 1;
    private final float pitch;
    private static int flags = (4194304 >>> 86 | 4194304 << ~86 + 1) & ~0;
    private final int entityId;
    private final double y;
    private final double z;

    @Override
    public PacketType getPacketType() {
        return PacketType.PLAYER_POSITION;
    }

    @Override
    public void write(ByteBuf buf, LoadMode version) {
        // From VELOCITY_LAYOUT on, the entity id leads as a VarInt; from TELEPORT_ID_LAYOUT until
        // just before VELOCITY_LAYOUT, it trails instead. It is written at most once, and not at
        // all in older modes.
        if (version.isAtLeast(LoadMode.VELOCITY_LAYOUT)) {
            VarIntWriter.writeVarIntCompact(buf, this.entityId);
        }

        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);

        // Modes from VELOCITY_LAYOUT on carry three more doubles after the position, sent here as
        // zeros.
        if (version.isAtLeast(LoadMode.VELOCITY_LAYOUT)) {
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeDouble(0);
        }

        buf.writeFloat(this.pitch);
        buf.writeFloat(this.yaw);

        // Newer modes send legacyId as a four-byte int, and older modes send legacyByte as a
        // single byte.
        if (version.isAtLeast(LoadMode.VELOCITY_LAYOUT)) {
            buf.writeInt(legacyId); // int
        } else {
            buf.writeByte(legacyByte); // byte
        }

        if (version.isAtLeast(LoadMode.TELEPORT_ID_LAYOUT)) {
            if (version.isBefore(LoadMode.VELOCITY_LAYOUT)) {
                VarIntWriter.writeVarIntCompact(buf, this.entityId);
            }
        }

        // The boolean appears only when the mode lies in the inclusive range DISMOUNT_LAYOUT to
        // DISMOUNT_LAYOUT_END, and it is true whenever flags is non-zero.
        if (version.isAtLeast(LoadMode.DISMOUNT_LAYOUT)) {
            if (version.isAtMost(LoadMode.DISMOUNT_LAYOUT_END)) {
                buf.writeBoolean(PlayerMovePacket.flags != 0);
            }
        }
    }

    public PlayerMovePacket(double x, double y, double z, float pitch, float yaw, int entityId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
        this.entityId = entityId;
    }
}
