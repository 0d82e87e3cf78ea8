/*
 * Message packet carrying a MessageType and text: write puts the type's ordinal in one byte and
 * then the string via PacketIO, and read consumes both in the same order, ignoring version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class EnumMessagePacket implements PacketCodec3 {

    private MessageType type;
    private String text;

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeByte(type.ordinal());
        PacketIO.writeString(buf, text);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        type = MessageType.fromId(buf.readByte());
        text = PacketIO.readString(buf);
    }
}
