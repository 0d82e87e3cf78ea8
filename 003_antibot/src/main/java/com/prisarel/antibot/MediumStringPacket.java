/*
 * Moves a 24-bit number and two strings through a Netty ByteBuf, and reads them back in the same
 * order they were written.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class MediumStringPacket implements Packet {

    @Getter private int mediumValue;
    @Getter private String firstText;
    @Getter private String secondText;

    @Override
    public void writeTo(ByteBuf buf, int i) {
        // Only the low 24 bits are written and they are read back unsigned, so -1 comes back as
        // 16777215.
        buf.writeMedium(mediumValue);
        PacketCodec2.writeNullableString(buf, firstText);
        PacketCodec2.writeNullableString(buf, secondText);
    }

    @Override
    public void readFrom(ByteBuf buf, int i) {
        mediumValue = buf.readUnsignedMedium();
        firstText = PacketCodec2.readString(buf);
        secondText = PacketCodec2.readString(buf);
    }

}
