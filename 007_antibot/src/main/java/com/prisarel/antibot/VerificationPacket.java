/*
 * Carries a verification result as one byte taken from the type's ordinal followed by a string;
 * read expects the same order and both methods ignore the version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class VerificationPacket implements PacketField {
    private VerificationType type;
    private String text;

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeByte(type.ordinal());
        ByteBufStrings.writeString(buf, text);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        type = VerificationType.fromId(buf.readByte());
        text = ByteBufStrings.readString(buf);
    }
}
