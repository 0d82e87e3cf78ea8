/*
 * Carries a status message as a VarInt count, one type byte and a string, in that order; read and
 * write must keep the same field order, and the version argument is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class StatusPacket implements PacketField {
    private int count;
    private StatusType type;
    private String text;

    @Override
    public void read(ByteBuf buf, int version) {
        count = ByteBufStrings.readVarInt(buf);
        type = StatusType.fromId(buf.readByte());
        text = ByteBufStrings.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteBufStrings.writeVarInt(buf, count);
        buf.writeByte(type.ordinal());
        ByteBufStrings.writeString(buf, text);
    }
}
