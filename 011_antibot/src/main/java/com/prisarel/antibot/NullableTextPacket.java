/*
 * Carries a number, a text and an optional suffix, encoded in that order as a VarInt and two
 * PacketIO strings. The integer argument to read and write is ignored, so the layout never
 * changes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class NullableTextPacket implements Packet {

    private int number;
    private String text;
    @Nullable
    private String suffix;

    public NullableTextPacket() {
    }

    public NullableTextPacket(int number, String text, @Nullable String suffix) {
        this.number = number;
        this.text = text;
        this.suffix = suffix;
    }

    public int getNumber() {
        return this.number;
    }

    public String getText() {
        return this.text;
    }

    @Nullable
    public String getSuffix() {
        return this.suffix;
    }

    @Override
    public void read(ByteBuf byteBuf, int i) {
        // Fields are filled in the same order that write emits them; changing one order without
        // the other misaligns every following field.
        this.number = PacketIO.readVarInt(byteBuf);
        this.text = PacketIO.readString(byteBuf);
        this.suffix = PacketIO.readString(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, int i) {
        PacketIO.writeVarInt(byteBuf, this.number);
        PacketIO.writeString(byteBuf, this.text);
        PacketIO.writeString(byteBuf, this.suffix);
    }
}
