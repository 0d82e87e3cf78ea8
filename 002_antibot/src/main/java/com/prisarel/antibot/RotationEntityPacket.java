package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class RotationEntityPacket implements Packet {

    private final float rotation;
    private final int entityId;
    private final int flags;

    public RotationEntityPacket(float rotation, int entityId, int flags) {
        this.rotation = rotation;
        this.entityId = entityId;
        this.flags = flags;
    }

    @Override
    public PacketType getType() {
        return PacketType.seedD;
    }

    @Override
    public void write(ByteBuf buf, PacketContext ctx) {
        buf.writeFloat(rotation);
        BufferUtil.writeVarInt(buf, entityId);
        BufferUtil.writeVarInt(buf, flags);
    }
}
