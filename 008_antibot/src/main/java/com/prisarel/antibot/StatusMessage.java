/*
 * Holds a status type plus text; writeFirst fills both from a buffer and writeSecond writes them
 * back out.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StatusMessage implements ByteWriter {

    MessageType status;
    String text;

    public StatusMessage(MessageType status, String text) {
        this.status = status;
        this.text = text;
    }

    @Override
    public void writeFirst(ByteBuf buf, int protocolVersion) {
        // Reads one status byte and then the string, the same order in which writeSecond writes
        // them.
        status = MessageType.fromByte(buf.readByte());
        text = VarIntReader.readString(buf);
    }

    public MessageType getStatus() {
        return status;
    }

    public StatusMessage() {
    }

    public String getText() {
        return text;
    }

    @Override
    public void writeSecond(ByteBuf buf, int protocolVersion) {
        // The status is written as its enum ordinal in a single byte.
        buf.writeByte(status.ordinal());
        VarIntReader.writeNullableString(buf, text);
    }
}
