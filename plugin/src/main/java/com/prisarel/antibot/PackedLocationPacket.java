/*
 * Holds integer x, y and z plus a float yaw, and writes them as one packed long followed by the
 * yaw.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PackedLocationPacket
implements PacketEncoder {
    final int x;
    final int z;
    final int y;
    final float yaw;
    /**
     * The masks and shifts are set at class load and shared by every instance, so changing one
     * changes the layout of every packet.
     */
    static long xMask = Long.reverse(-274877906944L);
    static int xShift = Integer.reverse(1677721600);
    static long zMask = Long.reverse(-274877906944L);
    static int zShift = 12288 >>> 234 | 12288 << ~234 + 1;
    static long yMask = Long.reverse(-4503599627370496L);

    public PackedLocationPacket(int x, int y, int z, float yaw) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    @Override
    public void write(ByteBuf byteBuf, PacketContext direction) {
        // x, z and y packed into one long, highest bits first
        long data = ((long)this.x & xMask) << xShift | ((long)this.z & zMask) << zShift | (long)this.y & yMask;
        // Netty writes both values big-endian, twelve bytes in total.
        byteBuf.writeLong(data);
        byteBuf.writeFloat(this.yaw);
    }
}
