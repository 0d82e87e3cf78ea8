/*
 * A packet carrying a single string, read from and written to a Netty ByteBuf through
 * ByteArrayReader, the same way for every protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TextPacket implements Packet {

    private String text;

    public TextPacket() {
    }

    /**
     * Null until read runs, unless the String constructor was used.
     */
    public String getX() {
        return text;
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        // The protocol version is ignored, so every version uses the same string encoding.
        text = ByteArrayReader.readStringValue(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteArrayReader.writeString(buf, text);
    }

    public TextPacket(String text) {
        this.text = text;
    }

}
