package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ShortFloatPacket implements PacketInterceptor {

    private final short shortValue;
    private final float floatValue;

    public ShortFloatPacket(short shortValue, float floatValue) {
        this.shortValue = shortValue;
        this.floatValue = floatValue;
    }

    @Override
    public void encode(ByteBuf out, ProtocolVersion version) {
        out.writeByte(shortValue);
        out.writeFloat(floatValue);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }
}
