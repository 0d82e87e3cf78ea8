/*
 * Packet holding a PacketKind and a string; the kind travels as one byte holding its ordinal,
 * mapped back through PacketKind.fromId, followed by the text.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class TypedStringPacket implements Packet {
    private PacketKind kind;
    private String text;

    @Override
    public void readFrom(ByteBuf buf, int n) {
        this.kind = PacketKind.fromId(buf.readByte());
        this.text = PacketCodec2.readString(buf);
    }

    @Override
    public void writeTo(ByteBuf buf, int n) {
        buf.writeByte(kind.ordinal());
        // The text may be null when written, since the nullable writer is used here.
        PacketCodec2.writeNullableString(buf, text);
    }
}
