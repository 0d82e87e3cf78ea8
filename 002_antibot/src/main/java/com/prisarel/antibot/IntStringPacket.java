/*
 * Carries one VarInt integer followed by one string, encoding and decoding both through
 * StringCodec2 and ignoring the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntStringPacket implements Packet {
    private int numericId;
    private String text;

    public IntStringPacket(int numericId, String text) {
        this.numericId = numericId;
        this.text = text;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        StringCodec2.writeVarInt(buf, numericId);
        StringCodec2.writeString(buf, text);
    }

    public String getText() {
        return this.text;
    }

    public IntStringPacket() {}

    @Override
    public void read(ByteBuf buf, int version) {
        // Fields are read in the same order write emits them, so a change to one method must be
        // mirrored in the other.
        this.numericId = StringCodec2.readVarInt(buf);
        this.text = StringCodec2.readString(buf);
    }

    public int getNumericId() {
        return this.numericId;
    }
}
