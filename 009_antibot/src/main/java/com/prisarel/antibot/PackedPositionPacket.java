package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PackedPositionPacket implements SessionHandler {
    private final int packedX;
    private final int packedY;
    private final int packedZ;
    private final float rotation;

    static {
        packedXShift = (4980736 >>> 241 | 4980736 << -241) & ~0;
        packedZShift = Integer.reverse(805306368);
        packedXMask = Long.reverse(-274877906944L);
        packedYMask = Long.reverse(-4503599627370496L);
        packedZMask = Long.reverse(-274877906944L);
    }

    private static long packedZMask;
    private static long packedXMask;
    private static int packedZShift;
    private static long packedYMask;
    private static int packedXShift;

    @Override
    public void write(ByteBuf byteBuf, ProtocolVersion protocolVersion) {
        // x in the upper 26 bits, z in the middle 26 bits, y in the low 12 bits
        byteBuf.writeLong(((long)this.packedX & packedXMask) << packedXShift | ((long)this.packedZ & packedZMask) << packedZShift | (long)this.packedY & packedYMask);
        byteBuf.writeFloat(this.rotation);
    }

    @Override
    public PacketType2 openSession() {
        return PacketType2.PACKED_POSITION;
    }

    public PackedPositionPacket(int packedX, int packedY, int packedZ, float rotation) {
        this.packedX = packedX;
        this.packedY = packedY;
        this.packedZ = packedZ;
        this.rotation = rotation;
    }
}
