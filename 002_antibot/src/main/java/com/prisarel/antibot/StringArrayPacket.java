/*
 * Carries a string array over the network, encoding and decoding it with StringCodec2; the int
 * argument is ignored in both directions.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket implements Packet {
    private String[] values;

    public StringArrayPacket(String[] values) {
        this.values = values;
    }

    @Override
    public void write(ByteBuf byteBuf, int n) {
        StringCodec2.writeStringArray(byteBuf, this.values);
    }

    @Override
    public void read(ByteBuf byteBuf, int n) {
        // Reading replaces the held array, so the no-argument constructor is for packets filled by
        // read.
        this.values = StringCodec2.readStringArray(byteBuf);
    }

    public String[] getValues() {
        return this.values;
    }

    public StringArrayPacket() {
    }
}
