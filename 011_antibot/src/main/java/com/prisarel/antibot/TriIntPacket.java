package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TriIntPacket implements Packable {

    private final int firstValue;
    private final int thirdValue;
    private final int secondValue;

    public TriIntPacket(int value0, int value1, int value2) {
        this.firstValue = value0;
        this.secondValue = value1;
        this.thirdValue = value2;
    }

    @Override
    public PacketState getState() {
        return PacketState.INITIAL;
    }

    @Override
    public void writeTo(ByteBuf buffer, ProtocolDirection protocolDirection) {
        buffer.writeInt(this.firstValue);
        buffer.writeInt(this.secondValue);
        buffer.writeInt(this.thirdValue);
    }
}
