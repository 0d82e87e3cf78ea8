package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class FloatPairPacket implements PacketListener {
    private final byte flag;
    private final float firstFloat;
    private final float secondFloat;

    @Override
    public void write(ByteBuf out, ProtocolDirection direction) {
        out.writeByte(this.flag);
        out.writeFloat(this.firstFloat);
        out.writeFloat(this.secondFloat);
    }

    @Override
    public PacketState getCounter() {
        return PacketState.keyBaseA;
    }

    @Generated
    public FloatPairPacket(byte flag, float firstFloat, float secondFloat) {
        this.flag = flag;
        this.firstFloat = firstFloat;
        this.secondFloat = secondFloat;
    }
}
