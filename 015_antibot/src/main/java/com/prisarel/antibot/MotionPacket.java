package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class MotionPacket implements PacketCodec {

    private final int velocityX;
    private final float speed;
    private final int velocityZ;

    public MotionPacket(float speed, int velocityX, int velocityZ) {
        this.speed = speed;
        this.velocityX = velocityX;
        this.velocityZ = velocityZ;
    }

    @Override
    public void write(final ByteBuf buf, final PacketContext2 context) {
        buf.writeFloat(this.speed);
        BufferCodec.writeVarInt(buf, this.velocityX);
        BufferCodec.writeVarInt(buf, this.velocityZ);
    }

    @Override
    public PacketType2 getPacketType() {
        return PacketType2.MOTION;
    }
}
