/*
 * Carries an id, a mode and a message, written as a VarInt, one byte holding the mode's ordinal,
 * and a string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AntiBotPacket implements Packet2 {

    private int id;
    private PacketMode mode;
    private String message;

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketIO.writeVarInt(buf, id);
        buf.writeByte(mode.ordinal());
        PacketIO.writeString(buf, message);
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        // Reads the fields in the same order write uses; reordering either side misreads every
        // later field.
        id = PacketIO.readVarInt(buf);
        mode = PacketMode.fromId(buf.readByte());
        message = PacketIO.readString(buf);
    }
}
