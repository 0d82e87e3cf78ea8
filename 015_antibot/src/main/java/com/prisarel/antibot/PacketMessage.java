/*
 * Packet payload made of a varint id, a one-byte type and a string, read and written in that
 * order; the version argument is not used.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class PacketMessage implements PacketCodec3 {
    private int id;
    private PacketType type;
    private String message;

    @Override
    public void read(ByteBuf buf, int version) {
        id = PacketIO.readVarInt(buf);
        type = PacketType.fromId(buf.readByte());
        message = PacketIO.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        PacketIO.writeVarInt(buf, id);
        // The enum ordinal is written as the type byte, and read hands that byte back to
        // PacketType.fromId.
        buf.writeByte(type.ordinal());
        PacketIO.writeString(buf, message);
    }
}
