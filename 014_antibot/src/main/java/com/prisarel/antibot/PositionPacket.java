/*
 * A packet that writes three integer coordinates packed into one long and then a float. The static
 * masks and shifts set how many bits each coordinate keeps and where it goes in the long.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PositionPacket implements Packet {

    private final int y;
    private final float weight;
    private static int xShift;
    private static long yMask = Long.reverse(-274877906944L);
    private static int yShift;
    private final int z;
    private static long zMask;
    private static long xMask = Long.reverse(-274877906944L);
    private final int x;

    @Override
    public PacketType getType() {
        return PacketType.DEFAULT;
    }

    @Override
    public void encode(ByteBuf buf, EncodeContext flags) {
        // The three coordinates share one long, each masked to its width and shifted into place
        buf.writeLong(
            (this.x & xMask) << xShift |
                (this.y & yMask) << yShift |
                (this.z & zMask));
        buf.writeFloat(this.weight);
    }

    /**
     * Parameters come in x, z, y order, unlike the field order used when encoding.
     */
    public PositionPacket(int x, int z, int y, float weight) {
        this.x = x;
        this.z = z;
        this.y = y;
        this.weight = weight;
    }

    static {
        // The static block sets the z mask and both shifts before any packet can be encoded.
        zMask = Long.reverse(-4503599627370496L);
        yShift = (384 >>> 5 | 384 << -5) & ~0;
        xShift = Integer.reverse(1677721600);
    }
}
