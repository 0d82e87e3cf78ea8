package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ShortFloatPacket implements Packet {

    private final short packetId;
    private final float speed;

    @Override
    public PacketType getType() {
        return PacketType.SHORT_FLOAT;
    }

    @Override
    public void write(ByteBuf buf, PacketContext ctx) {
        buf.writeByte(packetId);
        buf.writeFloat(speed);
    }
}
