/*
 * Holds a packet's version, flags and raw payload, and converts them to and from a Netty ByteBuf
 * through ByteBufReader in one fixed order, so bytes written by write can be read back by read.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket implements Packet {

    private int version;
    private int flags;
    private byte[] payload;

    public DataPacket() {
    }

    public DataPacket(int version, int flags, byte[] payload) {
        this.version = version;
        this.flags = flags;
        this.payload = payload;
    }

    public int getVersion() {
        return this.version;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public int getFlags() {
        return this.flags;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.version = ByteBufReader.readVarInt(buf);
        this.flags = ByteBufReader.readVarInt(buf);
        this.payload = ByteBufReader.readByteArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteBufReader.writeVarInt(buf, this.version);
        ByteBufReader.writeVarInt(buf, this.flags);
        ByteBufReader.writeByteArray(buf, this.payload);
    }

}
