package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TypedPayloadPacket implements PacketCodec {
    private PacketKind type;
    private String payload;

    public TypedPayloadPacket(PacketKind type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    public TypedPayloadPacket() {
    }

    public PacketKind getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public void read(ByteBuf byteBuf, int i) {
        type = PacketKind.fromOrdinal(byteBuf.readByte());
        payload = ByteBufCodec2.readString(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, int i) {
        byteBuf.writeByte(type.ordinal());
        ByteBufCodec2.writeString(byteBuf, payload);
    }
}
