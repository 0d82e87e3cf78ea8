/*
 * Packet body holding an unsigned 24-bit integer followed by two strings. read and write use the
 * same field order and both ignore protocolVersion.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class MediumStringPacket implements PacketCodec2 {
    private int mediumValue;
    private String firstString;
    private String secondString;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        // The value read is in the range 0 to 16777215. writeMedium keeps only the low 24 bits, so
        // larger or negative values change on a round trip.
        this.mediumValue = buf.readUnsignedMedium();
        this.firstString = BufferCodec.readString(buf);
        this.secondString = BufferCodec.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        buf.writeMedium(this.mediumValue);
        BufferCodec.writeString(buf, this.firstString);
        BufferCodec.writeString(buf, this.secondString);
    }
}
