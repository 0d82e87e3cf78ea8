/*
 * Carries a string array through ByteBufCodec; the no-arg constructor serves the read path, which
 * replaces values from the buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket implements SerializablePacket {

    private String[] values;

    public StringArrayPacket() {
    }

    @Override
    public void read(ByteBuf buffer, int protocolVersion) {
        values = ByteBufCodec.readStringArray(buffer);
    }

    public StringArrayPacket(String[] values) {
        this.values = values;
    }

    @Override
    public void write(ByteBuf buffer, int protocolVersion) {
        ByteBufCodec.writeStringArray(buffer, values);
    }

    /**
     * Returns the stored array itself, so changes a caller makes show up in later writes.
     */
    public String[] getValues() {
        return values;
    }
}
