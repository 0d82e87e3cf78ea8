package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class MovePacket implements SessionHandler {

    private final byte type;
    private final float yaw;
    private final float pitch;

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        buf.writeByte(type);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
    }

    @Override
    public PacketType2 getType() {
        return PacketType2.MOVE;
    }
}
