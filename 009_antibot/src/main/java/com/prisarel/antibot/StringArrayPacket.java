/*
 * Holds a string array that read replaces from the buffer and write encodes through PacketCodec;
 * both ignore the version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket implements Packet3 {

    private String[] strings;

    public String[] getStrings() {
        return this.strings;
    }

    public StringArrayPacket(String[] strings) {
        this.strings = strings;
    }

    /**
     * Leaves strings null until read fills it.
     */
    public StringArrayPacket() {
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.strings = PacketCodec.readStringArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        PacketCodec.writeStringArray(buf, this.strings);
    }
}
