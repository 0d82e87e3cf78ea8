/*
 * Carries an entity id and two strings, read and written in the same order through PacketCodec;
 * the protocol version does not change the layout.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class StringPairPacket implements Packet2 {
    private int entityId;
    private String firstString;
    private String secondString;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        // The id uses three bytes, so it reads as 0..16777215, and writeMedium keeps only the low
        // 24 bits of larger values.
        entityId = buf.readUnsignedMedium();
        firstString = PacketCodec.readDefaultString(buf);
        secondString = PacketCodec.readDefaultString(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        buf.writeMedium(entityId);
        PacketCodec.writeDefaultString(buf, firstString);
        PacketCodec.writeDefaultString(buf, secondString);
    }
}
