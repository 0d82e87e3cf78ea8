/*
 * A packet holding one string, read and written through PacketIO's string helpers; both directions
 * ignore the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPacket2 implements Packet {

    private String text;

    public StringPacket2() {}

    public String getText() {
        return text;
    }

    public StringPacket2(String text) {
        this.text = text;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        text = PacketIO.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        PacketIO.writeString(buf, text);
    }
}
