package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.Generated;

public class MessageEvent implements BufferCodec {
    private int messageId;
    private String name;
    @Nullable
    private String extra;

    @Generated
    public MessageEvent() {
    }

    @Generated
    public MessageEvent(int messageId, String name, @Nullable String extra) {
        this.messageId = messageId;
        this.name = name;
        this.extra = extra;
    }

    @Override
    public void encode(ByteBuf buf, int version) {
        PacketIO.writeVarInt(buf, messageId);
        PacketIO.writeString(buf, this.name);
        PacketIO.writeString(buf, this.extra);
    }

    @Override
    public void decode4(ByteBuf buf, int version) {
        this.messageId = PacketIO.readVarInt(buf);
        this.name = PacketIO.readString(buf);
        this.extra = PacketIO.readString(buf);
    }


    @Generated
    public int getMessageId() {
        return this.messageId;
    }
    @Generated
    public String getName() {
        return this.name;
    }
    @Generated
    public @Nullable String getExtra() {
        return this.extra;
    }
}
