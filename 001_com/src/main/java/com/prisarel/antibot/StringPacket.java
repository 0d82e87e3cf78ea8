/*
 * Carries one string as a packet. read replaces the message with a string that ByteBufCodec
 * decodes from the buffer, and write encodes the current message. Both ignore protocolVersion.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPacket implements Packet2 {

    private String message;

    public StringPacket() {
    }

    public StringPacket(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.message = ByteBufCodec.readDefaultString(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteBufCodec.writeString(buf, this.message);
    }
}
