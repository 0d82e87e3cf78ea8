/*
 * Carries one message string that can be read from or written to a Netty buffer through
 * VarIntReader.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPacket implements ByteWriter {

    String message;

    public StringPacket() {
    }

    public StringPacket(String s) {
        message = s;
    }

    public String getText() {
        return message;
    }

    @Override
    public void writeFirst(ByteBuf in, int maxPacket) {
        // Despite its name, this reads a string from in and replaces message with it.
        message = VarIntReader.readString(in);
    }

    @Override
    public void writeSecond(ByteBuf out, int maxPacket) {
        // The message may be null when written.
        VarIntReader.writeNullableString(out, message);
    }
}
