package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringMessage implements Packet2 {
    private String text;

    public String getText() {
        return text;
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        text = PacketCodec.readDefaultString(buf);
    }

    public StringMessage(String text) {
        this.text = text;
    }

    public StringMessage() {
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketCodec.writeDefaultString(buf, text);
    }

}
