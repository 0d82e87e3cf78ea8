/*
 * Packet carrying one string, read and written through ProtocolUtils; the protocol version is
 * ignored both ways, and the no-argument constructor leaves text null until read fills it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPacket implements Packet {

    private String text;

    public StringPacket(String input) {
        text = input;
    }

    public StringPacket() {}

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        text = ProtocolUtils.readStringValue(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ProtocolUtils.writeString(buf, text);
    }

    public String getText() {
        return text;
    }
}
