/*
 * Writes a player position packet body whose layout depends on the CaptchaPart version. From
 * TELEPORT_WITH_VELOCITY on, entityId comes first as a VarInt, followed by three zero velocity
 * doubles and an int field. Older versions write a byte there, and from TELEPORT_ID on they append
 * entityId after it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PositionPacket implements TrafficTracker {
    private final double posX, posY, posZ;
    private final float yaw;
    private final float pitch;
    private final int entityId;

    private static int zeroInt = Integer.reverse(0);
    private static int zeroByte = 0 >>> 190 | 0 << ~190 + 1;
    /**
     * Evaluates to 1, so versions from DISMOUNT_START to DISMOUNT_END always end with true.
     */
    private static int onGround = Integer.reverse(Integer.MIN_VALUE);

    @Override
    public void process(ByteBuf buf, CaptchaPart version) {
        if (version.isAtLeast(CaptchaPart.TELEPORT_WITH_VELOCITY)) ProtocolCodec.writeVarint(buf, entityId);
        buf.writeDouble(posX);
        buf.writeDouble(posY);
        buf.writeDouble(posZ);
        if (version.isAtLeast(CaptchaPart.TELEPORT_WITH_VELOCITY)) {
            // zero velocity
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeDouble(0);
        }
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        if (version.isAtLeast(CaptchaPart.TELEPORT_WITH_VELOCITY)) {
            // zeroInt and zeroByte both evaluate to 0.
            buf.writeInt(zeroInt);
        } else {
            buf.writeByte(zeroByte);
        }
        if (version.isAtLeast(CaptchaPart.TELEPORT_ID) && version.isBefore(CaptchaPart.TELEPORT_WITH_VELOCITY)) {
            ProtocolCodec.writeVarint(buf, entityId);
        }
        if (version.isAtLeast(CaptchaPart.DISMOUNT_START) && version.isAtMost(CaptchaPart.DISMOUNT_END)) {
            buf.writeBoolean(onGround != 0);
        }
    }

    @Override
    public PacketType snapshot() {
        return PacketType.PLAYER_POSITION;
    }
}
