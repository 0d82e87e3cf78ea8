package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Writes three coordinates packed into one long, followed by a float, 12 bytes in all.
 */
public class PackedPosition implements Packet {
    private static int xShift;
    private final int packedY;
    private final float rotation;
    private static int zShift;
    private static long yMask;
    private final int packedZ;
    private final int packedX;
    /**
     * Reversing -2^38 sets the low 26 bits.
     */
    private static long xMask = Long.reverse(-274877906944L);
    private static long zMask;

    static {
        // The shift works out to 38.
        xShift = (637534208 >>> 120 | 637534208 << -120) & ~0;
        zMask = Long.reverse(-274877906944L);
        zShift = Integer.reverse(805306368);
        yMask = Long.reverse(-4503599627370496L);
    }

    @Override
    public PacketType getType() {
        return PacketType.PACKED_POSITION;
    }

    public PackedPosition(int x, int y, int z, float rotation) {
        this.packedX = x;
        this.packedY = y;
        this.packedZ = z;
        this.rotation = rotation;
    }

    @Override
    public void writeTo(ByteBuf buf, LoadMode request) {
        // x in the top 26 bits, z in the next 26 bits, y in the low 12 bits
        buf.writeLong((packedX & xMask) << xShift
                | (packedZ & zMask) << zShift
                | packedY & yMask);
        // Example: x=1, z=2, y=3 writes 2^38 + 2·2^12 + 3.
        buf.writeFloat(rotation);
    }
}
