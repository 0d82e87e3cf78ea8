package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntTriplePacket implements Packet {

    private final int first;
    private final int second;
    private final int third;

    public IntTriplePacket(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.INT_TRIPLE;
    }

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        buf.writeInt(this.first);
        buf.writeInt(this.second);
        buf.writeInt(this.third);
    }
}
