/*
 * Message pairing an ActionType with text, sent as one type byte followed by a string through
 * PacketStrings; protocolVersion is ignored both ways.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ModeNameMessage implements Packet2 {
    private String text;
    private ActionType type;

    public String getText() {
        return this.text;
    }

    @Override
    public void read(final ByteBuf byteBuf, final int protocolVersion) {
        this.type = ActionType.fromId(byteBuf.readByte());
        this.text = PacketStrings.readDefaultString(byteBuf);
    }

    public ModeNameMessage(final ActionType type, final String text) {
        this.type = type;
        this.text = text;
    }

    public ActionType getType() {
        return this.type;
    }

    public ModeNameMessage() {
    }

    @Override
    public void write(final ByteBuf byteBuf, final int protocolVersion) {
        // The ordinal is written here and read maps it back through ActionType.fromId, so both
        // methods must keep the byte-then-string order.
        byteBuf.writeByte(this.type.ordinal());
        PacketStrings.writeDefaultString(byteBuf, this.text);
    }
}
