package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IdentifiedPayload implements Packet2 {
    private int code;
    private String message;

    public String getMessage() {
        return this.message;
    }

    @Override
    public void readFrom(ByteBuf buf, int protocolVersion) {
        this.code = ByteBufCodec.readVarInt(buf);
        this.message = ByteBufCodec.readDefaultString(buf);
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public void writeTo(ByteBuf buf, int protocolVersion) {
        ByteBufCodec.writeVarInt(buf, this.code);
        ByteBufCodec.writeString(buf, this.message);
    }

    public IdentifiedPayload(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public IdentifiedPayload() {
    }
}
