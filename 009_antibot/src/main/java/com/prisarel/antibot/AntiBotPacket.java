/*
 * Holds an entity id, a PacketType and a name as a BotEvent, writing them to a Netty buffer and
 * reading them back in the same order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class AntiBotPacket implements BotEvent {

    private String name;
    private int entityId;
    private PacketType type;

    public PacketType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketCodec.writeVarInt(buf, entityId);
        // The type travels as its ordinal in one byte, so reordering PacketType constants changes
        // the bytes sent and read.
        buf.writeByte(type.ordinal());
        PacketCodec.writeString(buf, name);
    }

    public AntiBotPacket() {

    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        entityId = PacketCodec.readVarInt(buf);
        type = PacketType.fromOrdinal(buf.readByte());
        name = PacketCodec.readNullableString(buf);
    }

    public int getEntityId() {
        return entityId;
    }

    public AntiBotPacket(int entityId, PacketType type, String name) {
        this.entityId = entityId;
        this.type = type;
        this.name = name;
    }

}
