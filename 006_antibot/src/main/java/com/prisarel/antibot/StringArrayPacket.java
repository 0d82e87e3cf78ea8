/*
 * Carries a string array whose encoding both ways is left to PacketCodec; the version argument is
 * not used in either direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket implements ReadablePacket {

    private String[] values;

    @Override
    public void write(ByteBuf byteBuf, int version) {
        PacketCodec.writeStringArray(byteBuf, values);
    }

    public StringArrayPacket(String[] values) {
        this.values = values;
    }

    public String[] getValues() {
        return this.values;
    }

    @Override
    public void read(ByteBuf byteBuf, int version) {
        values = PacketCodec.readStringArray(byteBuf);
    }

    /**
     * values stays null until read fills it.
     */
    public StringArrayPacket() {
        super();
    }
}
