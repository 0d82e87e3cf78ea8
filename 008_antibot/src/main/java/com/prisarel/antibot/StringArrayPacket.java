/*
 * Carries a ListAction plus a string array and moves it over a Netty buffer. The format is one
 * byte for the action, followed by the strings unless the action is NONE. writeFirst decodes from
 * the buffer and writeSecond encodes into it. To decode, build with the no-argument constructor
 * and then call writeFirst.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket implements ByteWriter {
    ListAction type;
    String[] strings;

    public String[] getStrings() {
        return strings;
    }

    public ListAction getType() {
        return type;
    }

    public StringArrayPacket(ListAction type, String[] strings) {
        this.type = type;
        this.strings = strings;
    }

    @Override
    public void writeFirst(ByteBuf buf, int i) {
        // The byte is mapped back through ListAction.fromId. For NONE, strings keeps whatever
        // value it held before.
        type = ListAction.fromId(buf.readByte());
        if (type != ListAction.NONE) {
            strings = VarIntReader.readStringArray(buf);
        }
    }

    public StringArrayPacket() {
    }

    @Override
    public void writeSecond(ByteBuf buf, int i) {
        // The ordinal is written as a single byte, so only ordinals up to 255 survive unchanged.
        buf.writeByte(type.ordinal());
        if (type != ListAction.NONE) {
            VarIntReader.writeStringArray(buf, strings);
        }
    }
}
