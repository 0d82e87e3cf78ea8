package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ThreeIntPacket implements Packet {
    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;

    @Override
    public ProtocolState getState() {
        return ProtocolState.PLAY;
    }

    public ThreeIntPacket(int firstValue, int secondValue, int thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public void write(ByteBuf byteBuf, PacketType packetType) {
        byteBuf.writeInt(firstValue);
        byteBuf.writeInt(secondValue);
        byteBuf.writeInt(thirdValue);
    }
}
