/*
 * Holds a packet body of a version number, a size and a byte array, and moves it to and from a
 * Netty buffer through ByteBufCodec. read and write handle the three fields in the same order, so
 * bytes written by write are meant to be readable by read. The protocol argument is not consulted,
 * so every protocol uses the same layout.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PayloadPacket implements Packet2 {
    /**
     * Set by the three-argument constructor or by read; the no-argument constructor leaves it 0
     * until read runs.
     */
    private int version;
    private int size;
    private byte[] payload;

    public PayloadPacket() {
    }

    /**
     * Fields are read in write's order: version, then size, then the payload array; buf is left
     * positioned after the payload.
     */
    @Override
    public void read(ByteBuf buf, int unusedProtocol) {
        version = ByteBufCodec.readVarInt(buf);
        size = ByteBufCodec.readVarInt(buf);
        payload = ByteBufCodec.readByteArray(buf);
    }

    /**
     * Writes the fields in the order read expects; payload is passed to the codec exactly as
     * stored, including null if it was never set.
     */
    @Override
    public void write(ByteBuf buf, int unusedProtocol) {
        ByteBufCodec.writeVarInt(buf, version);
        ByteBufCodec.writeVarInt(buf, size);
        ByteBufCodec.writeByteArray(buf, payload);
    }

    /**
     * The payload array reference is stored as given, so later changes to the caller's array show
     * through getPayload.
     */
    public PayloadPacket(int version, int size, byte[] payload) {
        this.version = version;
        this.size = size;
        this.payload = payload;
    }

    public int getVersion() {
        return version;
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns the stored array itself, so a caller that modifies it changes this packet's payload.
     */
    public byte[] getPayload() {
        return payload;
    }
}
