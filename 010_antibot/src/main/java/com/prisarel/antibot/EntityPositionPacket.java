/*
 * Serializes a position-and-rotation packet into a Netty buffer, picking the field layout from the
 * protocol version passed to write; getMovementType marks it as a POSITION packet.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

/**
 * Lombok builds the constructor from the final instance fields in declaration order, so arguments
 * go (z, y, x, yaw, pitch, entityId); the static paddings are left out.
 */
@RequiredArgsConstructor
public class EntityPositionPacket implements Packet {

    private final double z;
    private final double y;
    private final double x;
    private final float yaw;
    private final float pitch;

    private final int entityId;
    private static int intPadding = Integer.reverse(0);
    private static int bytePadding = Integer.reverse(0);
    // evaluates to 1
    private static int boolPadding = (131072 >>> 145 | 131072 << -145) & ~0;

    @Override
    public AntiBotMode getMovementType() {
        return AntiBotMode.POSITION;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion2 version) {
        // newer format: id first, three zero doubles after the position and an int instead of a byte
        if (version.isAtLeast(ProtocolVersion2.MODERN_TELEPORT)) {
            PacketBufferUtil.writeVarInt(buf, this.entityId);
        }
        buf.writeDouble(this.z);
        buf.writeDouble(this.y);
        buf.writeDouble(this.x);
        if (version.isAtLeast(ProtocolVersion2.MODERN_TELEPORT)) {
            buf.writeDouble(0.0d);
            buf.writeDouble(0.0d);
            buf.writeDouble(0.0d);
        }
        buf.writeFloat(this.yaw);
        buf.writeFloat(this.pitch);
        if (version.isAtLeast(ProtocolVersion2.MODERN_TELEPORT)) {
            buf.writeInt(intPadding);
        } else {
            buf.writeByte(bytePadding);
        }
        // The upper bound is exclusive, so entityId is written at most once: at the front from
        // MODERN_TELEPORT on, here for earlier versions from TRAILING_ID_START on.
        if (version.isAtLeast(ProtocolVersion2.TRAILING_ID_START) && version.isBelow(ProtocolVersion2.MODERN_TELEPORT)) {
            PacketBufferUtil.writeVarInt(buf, this.entityId);
        }
        // Both bounds are inclusive here; the flag is written as true because boolPadding is
        // nonzero.
        if (version.isAtLeast(ProtocolVersion2.TRAILING_FLAG_START) && version.isAtMost(ProtocolVersion2.TRAILING_FLAG_END)) {
            buf.writeBoolean(boolPadding != 0);
        }
    }
}
