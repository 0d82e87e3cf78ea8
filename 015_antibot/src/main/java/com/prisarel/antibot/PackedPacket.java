/*
 * Serializes a spawn-position packet as an optional name, the three coordinates packed into one
 * long, and an angle. The name and a trailing zero float are written only when the context reports
 * at least the extended spawn level.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PackedPacket implements PacketWritable {

    private static long xMask = Long.reverse(-274877906944L);
    private static int xShift = (77824 >>> 107 | 77824 << ~107 + 1) & ~0;
    private static long zMask;
    private static int zShift;
    private static long yMask;

    static {
        zMask = Long.reverse(-274877906944L);
        zShift = Integer.reverse(805306368);
        yMask = Long.reverse(-4503599627370496L);
    }

    private final String name;
    private final int x;
    private final int y;
    private final int z;
    private final float angle;

    @Override
    public PacketType2 getId() {
        return PacketType2.SPAWN_POSITION;
    }

    @Override
    public void write(ByteBuf buf, PacketContext2 ctx) {
        // The name and the trailing float share this version check, so both are written or neither
        // is.
        if (ctx.isAtLeast(PacketContext2.EXTENDED_SPAWN)) {
            BufferCodec.writeString(buf, name);
        }
        // x, z and y packed into a single long
        long packed = (x & xMask) << xShift | (z & zMask) << zShift | y & yMask;
        buf.writeLong(packed);
        buf.writeFloat(angle);
        if (ctx.isAtLeast(PacketContext2.EXTENDED_SPAWN)) {
            buf.writeFloat(0);
        }
    }
}
