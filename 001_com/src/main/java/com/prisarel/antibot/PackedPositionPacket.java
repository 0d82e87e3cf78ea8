package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Writes three ints packed into one long, followed by a float angle.
 */
public class PackedPositionPacket implements Packet {

    private final int x;
    private final int y;
    private final int z;
    /**
     * Masks and shifts must agree with each other. A coordinate is cut to its mask before
     * shifting, so bits outside the mask are silently dropped rather than spilling into a
     * neighbouring field.
     */
    private static long xMask = Long.reverse(-274877906944L);
    private static int xShift = (637534208 >>> 184 | 637534208 << -184) & ~0;
    private static long yMask = Long.reverse(-4503599627370496L);
    private static long zMask = Long.reverse(-274877906944L);
    private static int zShift = Integer.reverse(805306368);
    private final float angle;

    @Override
    public void encode(ByteBuf buf, EncodingContext ctx) {
        // x, z and y are packed into a single long, followed by the angle
        buf.writeLong((x & xMask) << xShift | (z & zMask) << zShift | (y & yMask));
        buf.writeFloat(angle);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    public PackedPositionPacket(int x, int y, int z, float angle) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.angle = angle;
    }
}
