/*
 * Writes one fixed integer, set when the object is built, as a VarInt; write ignores its ChunkType
 * argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SizedPacketWriter implements PacketWriter {

    private final int value;

    public SizedPacketWriter(int value) {
        this.value = value;
    }

    @Override
    public PacketType getMode() {
        return PacketType.VAR_INT;
    }

    @Override
    public void write(ByteBuf buf, ChunkType type) {
        PacketBuffers.writeVarInt(buf, value);
    }
}
