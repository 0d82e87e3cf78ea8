package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class FloatDataPacket implements Packet {

    private final short code;
    private final float amount;

    public FloatDataPacket(short code, float amount) {
        this.code = code;
        this.amount = amount;
    }

    @Override
    public PacketType getType() {
        return PacketType.FLOAT_DATA;
    }

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        buf.writeByte(code);
        buf.writeFloat(amount);
    }
}
