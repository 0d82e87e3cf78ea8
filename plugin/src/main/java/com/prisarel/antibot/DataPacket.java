/*
 * Carries a sequence number, a flags value and a byte payload, and moves them between a Netty
 * ByteBuf and its fields as two VarInts followed by a byte array. writeFirst fills the fields from
 * the buffer, and writeSecond writes them back in the same order, so both must keep that order.
 * Neither method uses the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket implements ByteWriter {

    int sequence;
    int flags;
    byte[] payload;

    /**
     * Leaves payload null until writeFirst or the other constructor sets it.
     */
    public DataPacket() {}

    public DataPacket(int sequence, int flags, byte[] payload) {
        this.sequence = sequence;
        this.flags = flags;
        this.payload = payload;
    }

    public int getSequence() {
        return sequence;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Returns the held array itself, so changes by the caller show up in later writes.
     */
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public void writeFirst(ByteBuf buf, int version) {
        this.sequence = VarIntReader.readVarInt(buf);
        this.flags = VarIntReader.readVarInt(buf);
        this.payload = VarIntReader.readByteArray(buf);
    }

    @Override
    public void writeSecond(ByteBuf buf, int version) {
        VarIntReader.writeVarInt(buf, sequence);
        VarIntReader.writeVarInt(buf, flags);
        VarIntReader.writeByteArray(buf, payload);
    }
}
