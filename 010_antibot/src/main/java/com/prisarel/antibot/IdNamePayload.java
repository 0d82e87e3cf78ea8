/*
 * Packet carrying an id and a name, encoded through PacketIO as a VarInt and then a string. read
 * consumes them in the same order write emits them, and encodeId is unused.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A {@link ReadablePacket} implementation that carries an id and a name.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class IdNamePayload implements ReadablePacket {

    private int id;
    private String name;

    @Override
    public void write(ByteBuf buf, int encodeId) {
        PacketIO.writeVarInt(buf, id);
        PacketIO.writeString(buf, name);
    }

    @Override
    public void read(ByteBuf buf, int encodeId) {
        // Overwrites the fields in place, which is how an instance made with no arguments gets its
        // values.
        id = PacketIO.readVarInt(buf);
        name = PacketIO.readString(buf);
    }
}
