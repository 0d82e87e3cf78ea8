/*
 * Writes a block position packed into one long, followed by the yaw as a float, twelve bytes in
 * all, for the PLAY state.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PositionPacket implements Packet {

    private final int blockX;
    private final int blockY;
    private final int blockZ;
    private final float yaw;

    /**
     * Integer.reverse moves bits 30, 29 and 26 to bits 1, 2 and 5, giving 38.
     */
    private static int shiftX = Integer.reverse(0x64000000);
    /**
     * Shifts wrap modulo 32: >>> 17 gives 12 and << 15 overflows to 0, so shiftZ is 12.
     */
    private static int shiftZ = (int) (0x00180000 >>> 209 | 0x00180000 << -209);
    private static long maskX = Long.reverse(-274877906944L);
    private static long maskZ = Long.reverse(-274877906944L);
    private static long maskY = Long.reverse(-4503599627370496L);

    public PositionPacket(int blockX, int blockY, int blockZ, float yaw) {
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
        this.yaw = yaw;
    }

    // Packs the coordinates into one long: x (26 bits) << 38, z (26 bits) << 12, y (12 bits).
    @Override
    public void write(ByteBuf buf, PacketType type) {
        // Each int is widened to long and then masked, so negative values keep only their low
        // bits; for example x = 1, y = 64, z = 2 packs as (1 << 38) | (2 << 12) | 64.
        long pos = ((long) blockX & maskX) << shiftX
                | ((long) blockZ & maskZ) << shiftZ
                | (long) blockY & maskY;
        buf.writeLong(pos);
        buf.writeFloat(yaw);
    }

    @Override
    public ProtocolState getState() {
        return ProtocolState.PLAY;
    }
}
