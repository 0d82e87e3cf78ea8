package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class RotationPacket implements PacketWritable {
    private final byte flags;
    private final float x;
    private final float y;

    @Override
    public PacketType getType() {
        return PacketType.ROTATION;
    }

    @Override
    public void write(ByteBuf buf, PacketFlag packetFlags) {
        buf.writeByte(flags);
        buf.writeFloat(x);
        buf.writeFloat(y);
    }
}
