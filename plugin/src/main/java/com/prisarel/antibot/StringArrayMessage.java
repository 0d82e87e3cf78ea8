/*
 * A message that carries a string array to and from a Netty ByteBuf through VarIntReader helpers.
 * writeFirst fills items from the buffer and writeSecond writes them out, and neither uses the
 * version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayMessage implements ByteWriter {
    String[] items;

    public StringArrayMessage(String[] items) {
        this.items = items;
    }

    public String[] getItems() {
        return this.items;
    }

    /**
     * Leaves items null until writeFirst reads them in.
     */
    public StringArrayMessage() {
    }

    @Override
    public void writeSecond(ByteBuf buf, int version) {
        VarIntReader.writeStringArray(buf, this.items);
    }

    @Override
    public void writeFirst(ByteBuf buf, int version) {
        this.items = VarIntReader.readStringArray(buf);
    }
}
