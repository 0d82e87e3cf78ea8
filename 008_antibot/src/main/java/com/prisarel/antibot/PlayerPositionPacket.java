/*
 * Holds a position, a rotation and an extra int, and writes them to a ByteBuf in a fixed order
 * that depends on the Direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PlayerPositionPacket implements PacketEncoder {

    final float pitch;
    final double y;
    final double x;
    final double z;
    final float yaw;
    final int extra;

    static int defaultByte = Integer.reverse(0);
    static int defaultFlag = 262144 >>> 18 | 262144 << ~18 + 1;

    @Override
    public void write(ByteBuf buf, Direction dir) {
        // This order is the wire layout, and a reader expecting it breaks if fields are moved.
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        // defaultByte is Integer.reverse(0), so a zero byte is always written here.
        buf.writeByte(defaultByte);
        // extra is written as a VarInt only when dir is at least EXTRA_FIELD, and the boolean
        // below only when it is at least TRAILING_FLAG, so lower Directions produce shorter
        // output.
        if (dir.isAtLeast(Direction.EXTRA_FIELD)) {
            ByteBufCodec.writeVarInt(buf, extra);
        }
        if (dir.isAtLeast(Direction.TRAILING_FLAG)) {
            buf.writeBoolean(defaultFlag != 0);
        }
    }

    public PlayerPositionPacket(double x, double y, double z, float yaw, float pitch, int extra) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.extra = extra;
    }
}
