/*
 * Packet holding one string that StringCodec2 writes and reads; the protocol version is ignored,
 * and read overwrites the text, so a no-argument instance can be filled from a buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class TextPacket2 implements Packet {
    private String text;

    public TextPacket2(String text) {
        this.text = text;
    }

    @Override
    public void write(ByteBuf byteBuf, int version) {
        StringCodec2.writeString(byteBuf, text);
    }

    @Override
    public void read(ByteBuf byteBuf, int version) {
        text = StringCodec2.readString(byteBuf);
    }

    public String getText() {
        return text;
    }
}
