/*
 * Encodes one string, fixed at construction, into the buffer through ByteBufCodec.writeString each
 * time write is called.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPayload implements PacketEncoder {
    final String text;

    @Override
    public void write(ByteBuf buf, PacketContext ctx) {
        ByteBufCodec.writeString(buf, this.text);
    }

    public StringPayload(String text) {
        this.text = text;
    }
}
