/*
 * Carries a sequence number, flags and a byte payload. write and read handle the fields in the
 * same order: two VarInts, then a byte array. The int argument is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SequencedPacket implements Packet2 {

    private int sequence;
    private int flags;
    private byte[] payload;

    public SequencedPacket(int sequence, int flags, byte[] payload) {
        this.sequence = sequence;
        this.flags = flags;
        this.payload = payload;
    }

    public int getSequence() {
        return this.sequence;
    }

    public int getFlags() {
        return this.flags;
    }

    public byte[] getPayload() {
        // Returns the stored array itself, so changes made through it change this packet.
        return this.payload;
    }


    @Override
    public void write(ByteBuf byteBuf, int i) {
        BufferCodec2.writeVarInt(byteBuf, this.sequence);
        BufferCodec2.writeVarInt(byteBuf, this.flags);
        BufferCodec2.writeByteArray(byteBuf, this.payload);
    }


    @Override
    public void read(ByteBuf byteBuf, int i) {
        // Reads must follow the order used by write, or later fields are parsed from the wrong
        // bytes.
        this.sequence = BufferCodec2.readVarInt(byteBuf);
        this.flags = BufferCodec2.readVarInt(byteBuf);
        this.payload = BufferCodec2.readByteArray(byteBuf);
    }

    /**
     * Leaves the fields at their defaults until read fills them from a buffer.
     */
    public SequencedPacket() {
    }
}
