/*
 * Packet carrying a single string that is read and written with PacketCodec's default string
 * encoding, with the version argument ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TextPacket2 implements Packet2 {

    private String text;

    @Override
    public void read(ByteBuf buf, int version) {
        this.text = PacketCodec.readDefaultString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        PacketCodec.writeDefaultString(buf, this.text);
    }

    /**
     * Returns the text last read or passed to the constructor, or null after the no-argument
     * constructor until read runs.
     */
    public String getX() {
        return this.text;
    }

    public TextPacket2() {
    }

    public TextPacket2(String text) {
        this.text = text;
    }
}
