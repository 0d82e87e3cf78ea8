/*
 * Packet holding one string. read fills text through PacketCodec.readNullableString, so text can
 * be null, and write sends text through PacketCodec.writeString. Both methods ignore version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPacket2 implements BotEvent {
    private String text;

    @Override
    public void write(ByteBuf buf, int version) {
        PacketCodec.writeString(buf, text);
    }

    public StringPacket2() {
    }

    public String getText() {
        return text;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        text = PacketCodec.readNullableString(buf);
    }

    public StringPacket2(String text) {
        this.text = text;
    }
}
