/*
 * Packet that carries a single string: writeFirst reads it from a buffer with
 * VarIntReader.readString and replaces text, while writeSecond writes it with
 * VarIntReader.writeNullableString.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPacket2 implements ByteWriter {

    String text;

    /**
     * Leaves text null until writeFirst fills it.
     */
    public StringPacket2() {
    }

    public StringPacket2(String text) {
        this.text = text;
    }

    @Override
    public void writeFirst(ByteBuf buf, int protocolVersion) {
        text = VarIntReader.readString(buf);
    }

    @Override
    public void writeSecond(ByteBuf buf, int protocolVersion) {
        VarIntReader.writeNullableString(buf, text);
    }

    public String getText() {
        return text;
    }
}
