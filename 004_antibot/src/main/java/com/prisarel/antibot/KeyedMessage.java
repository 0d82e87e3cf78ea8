/*
 * A packet holding a message type and optional text. On the wire it is one byte with the type's
 * ordinal followed by a nullable string, and decodeFrom reads them in the order encodeTo writes
 * them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class KeyedMessage implements Packet3 {

    private MessageType type;
    private String text;

    @Override
    public void decodeFrom(ByteBuf buf, int originalVersion) {
        type = MessageType.fromOrdinal(buf.readByte());
        text = ByteBufReader.readNullableString(buf);
    }

    public KeyedMessage() {
    }

    public String getText() {
        return text;
    }

    public MessageType getType() {
        return type;
    }

    public KeyedMessage(MessageType type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public void encodeTo(ByteBuf buf, int originalVersion) {
        // Only the low eight bits of the ordinal are written and readByte reads them back signed,
        // so the type round-trips only while ordinals stay within 0 to 127.
        buf.writeByte(type.ordinal());
        ByteBufReader.writeNullableString(buf, text);
    }
}
