/*
 * Holds a text and the PacketEncoder that serializes it, so writeTo writes that text for any given
 * PacketType.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class MessagePacket {

    protected final String text;
    private final PacketEncoder encoder;

    public MessagePacket(String text, PacketEncoder encoder) {
        this.text = text;
        this.encoder = encoder;
    }

    public void writeTo(ByteBuf buf, PacketType type) {
        encoder.write(buf, type, text);
    }
}
