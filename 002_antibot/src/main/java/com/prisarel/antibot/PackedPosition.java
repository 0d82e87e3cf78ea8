package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PackedPosition implements NetworkField {
    private static long xMask = Long.reverse(-274877906944L);
    private static int xShift = Integer.reverse(1677721600);
    private final float pitch;
    private final int y;
    private static long yMask;
    private final int x;
    private static long zMask = Long.reverse(-274877906944L);
    private static int zShift = 6291456>>>115|6291456<<~115+1 & ~0;
    private final int z;

    static {
        yMask = Long.reverse(-4503599627370496L);
    }

    @Override
    public void write(ByteBuf buf, PacketBufferType type) {
        // x, z and y are packed into a single long
        buf.writeLong((this.x & xMask) << xShift | (this.z & zMask) << (zShift) | this.y & yMask);
        buf.writeFloat(this.pitch);
    }

    public PackedPosition(int x, int y, int z, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
    }

    @Override
    public ConnectionState getType() {
        return ConnectionState.POSITION;
    }
}
