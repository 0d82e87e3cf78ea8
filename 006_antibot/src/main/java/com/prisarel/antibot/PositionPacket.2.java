/*
 * Writes a play-section packet holding a position packed into one long, followed by a yaw float.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PositionPacket implements Packet {

    // x and z take 26 bits each, y takes the low 12 bits
    private static long xMask = 0x3FFFFFFL;
    private static int xShift = 38;
    private static long zMask = 0x3FFFFFFL;
    private static int zShift = 12;
    private static long yMask = 0xFFFL;
    private final int posX;
    private final int posY;
    private final int posZ;
    private final float yaw;

    public PositionPacket(int x, int y, int z, float yaw) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.yaw = yaw;
    }

    @Override
    public void write(ByteBuf byteBuf, CaptchaPart captchaPart) {
        // x fills bits 38–63, z bits 12–37 and y bits 0–11, with negatives keeping their low
        // two's-complement bits. For x=1, y=64, z=-1 the long is (1<<38) | (0x3FFFFFF<<12) | 64.
        byteBuf.writeLong((this.posX & xMask) << xShift | (this.posZ & zMask) << zShift | this.posY & yMask);
        byteBuf.writeFloat(this.yaw);
    }

    @Override
    public Section getType() {
        return Section.PLAY;
    }
}
