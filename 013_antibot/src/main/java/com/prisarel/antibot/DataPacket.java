/*
 * Packet carrying two integers and a byte array, which write emits as two VarInts and then the
 * array through BufferCodec, and read decodes in the same order; both ignore the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket implements Packet3 {

    private int first;
    private int second;
    private byte[] payload;

    public DataPacket(int first, int second, byte[] payload) {
        this.first = first;
        this.second = second;
        this.payload = payload;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        BufferCodec.writeVarInt(buf, this.first);
        BufferCodec.writeVarInt(buf, this.second);
        BufferCodec.writeByteArray(buf, this.payload);
    }

    /**
     * The no-argument constructor leaves payload null and both integers 0 until read fills them.
     */
    public DataPacket() {
    }

    public int getSecond() {
        return second;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.first = BufferCodec.readVarInt(buf);
        this.second = BufferCodec.readVarInt(buf);
        this.payload = BufferCodec.readByteArray(buf);
    }

    public int getFirst() {
        return first;
    }

    public byte[] getPayload() {
        return payload;
    }
}
