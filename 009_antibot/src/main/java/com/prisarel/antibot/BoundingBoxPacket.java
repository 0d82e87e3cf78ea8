/*
 * Serializes a play-phase position (three doubles) and rotation (two floats) in a layout that
 * depends on the protocol version. From MOVEMENT_DELTA onward, a leading VarInt and three zero
 * doubles are added, and the record ends with an int flag. Older versions end with a byte flag,
 * which may be followed by a VarInt and a boolean. The static flags are computed once and shared
 * by every instance.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BoundingBoxPacket implements SessionHandler {

    private final double xCoord;
    private final double yCoord;
    private final double zCoord;
    private final float yaw;
    private final float pitch;
    private static int booleanFlag;

    static {
        // Assigning byteFlag before its textual declaration is legal, and the declaration has no
        // initializer, so this value is kept.
        byteFlag = Integer.reverse(0);
        booleanFlag = 1024 >>> 138 | 1024 << -138 & ~0;
    }

    private static int intFlag = 0 >>> 55 | 0 << ~55 + 1;

    private static int byteFlag;

    private final int extra;

    public BoundingBoxPacket(double xCoord, double yCoord, double zCoord, float yaw, float pitch, int extra) {
        this.xCoord = xCoord;
        this.yCoord = yCoord;
        this.zCoord = zCoord;
        this.yaw = yaw;
        this.pitch = pitch;
        this.extra = extra;
    }

    @Override
    public PacketType2 openSession() {
        return PacketType2.PLAY;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion context) {
        // extra is written at most once: first for MOVEMENT_DELTA and later, or after the flag
        // byte for TRAILING_ID up to but not including MOVEMENT_DELTA.
        if (context.isAtLeast(ProtocolVersion.MOVEMENT_DELTA)) {
            PacketWriter.writeVarInt(buf, extra);
        }
        buf.writeDouble(xCoord);
        buf.writeDouble(yCoord);
        buf.writeDouble(zCoord);
        if (context.isAtLeast(ProtocolVersion.MOVEMENT_DELTA)) {
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeDouble(0);
        }
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        if (context.isAtLeast(ProtocolVersion.MOVEMENT_DELTA)) {
            buf.writeInt(BoundingBoxPacket.intFlag);
        } else buf.writeByte(byteFlag);
        if (context.isAtLeast(ProtocolVersion.TRAILING_ID) && context.isBefore(ProtocolVersion.MOVEMENT_DELTA)) {
            PacketWriter.writeVarInt(buf, extra);
        }
        // The boolean appears only inside the inclusive DISMOUNT_FLAG to DISMOUNT_FLAG_END range.
        if (context.isAtLeast(ProtocolVersion.DISMOUNT_FLAG) && context.isAtMost(ProtocolVersion.DISMOUNT_FLAG_END)) {
            buf.writeBoolean(BoundingBoxPacket.booleanFlag != 0);
        }
    }
}
