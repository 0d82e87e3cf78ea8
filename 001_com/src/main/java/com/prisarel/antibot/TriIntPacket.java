package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TriIntPacket implements Packet {
    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;

    public TriIntPacket(int firstValue, int secondValue, int thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    @Override
    public void encode(ByteBuf buf, ProtocolVersion version) {
        buf.writeInt(firstValue);
        buf.writeInt(secondValue);
        buf.writeInt(thirdValue);
    }
}
