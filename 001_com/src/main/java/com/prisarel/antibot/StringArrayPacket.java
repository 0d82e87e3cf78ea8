package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket implements Packet2 {

    private String[] values;

    public String[] getValues() {
        return this.values;
    }

    public StringArrayPacket(String[] values) {
        this.values = values;
    }

    public StringArrayPacket() {
    }

    @Override
    public void read(ByteBuf in, int proto) {
        this.values = ByteBufCodec.readStringArray(in);
    }

    @Override
    public void write(ByteBuf out, int proto) {
        ByteBufCodec.writeStringArray(out, this.values);
    }
}
