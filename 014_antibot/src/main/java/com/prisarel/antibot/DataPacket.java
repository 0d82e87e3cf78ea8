/*
 * Carries one typed payload between the two ends of a connection: a numeric type id, a separately
 * stated length and the raw bytes, written and read as two VarInts followed by a byte array.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket implements Message2 {
    private int typeId;
    private int length;
    private byte[] data;

    public DataPacket(int typeId, int length, byte[] data) {
        this.typeId = typeId;
        this.length = length;
        this.data = data;
    }

    public int getLength() {
        return this.length;
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * Leaves every field at its default so that read can fill the object from a buffer.
     */
    public DataPacket() {
    }

    /**
     * The version argument v is ignored, and length is written as stored, without checking it
     * against data.length.
     */
    @Override
    public void write(ByteBuf byteBuf, int v) {
        ByteBufCodec2.writeVarInt(byteBuf, this.typeId);
        ByteBufCodec2.writeVarInt(byteBuf, this.length);
        ByteBufCodec2.writeByteArray(byteBuf, this.data);
    }

    public int getTypeId() {
        return this.typeId;
    }

    /**
     * Must read the fields in the same order that write emits them: type id, length, then bytes.
     */
    @Override
    public void read(ByteBuf byteBuf, int v) {
        this.typeId = ByteBufCodec2.readVarInt(byteBuf);
        this.length = ByteBufCodec2.readVarInt(byteBuf);
        this.data = ByteBufCodec2.readByteArray(byteBuf);
    }
}
