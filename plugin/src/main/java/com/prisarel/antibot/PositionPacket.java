/*
 * Holds a float and two ints and writes them to a Netty buffer as distance (a float), then posX
 * and posY as var-ints.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PositionPacket implements PacketEncoder {

    final int posY;
    final int posX;
    final float distance;
    public PositionPacket(float distance, int posX, int posY) {
        this.distance = distance;
        this.posX = posX;
        this.posY = posY;
    }

    @Override
    public void write(ByteBuf buf, PacketContext t) {
        buf.writeFloat(distance);
        ByteBufCodec.writeVarInt(buf, posX);
        ByteBufCodec.writeVarInt(buf, posY);
    }
}
