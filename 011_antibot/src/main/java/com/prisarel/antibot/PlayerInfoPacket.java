/*
 * Carries an id with a name and a value string. Both read and write use the same layout: a 3-byte
 * id, then the name, then the value, with the strings handled by BufferCodec2. The protocol
 * version is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PlayerInfoPacket implements Packet2 {

    private String name;
    private int id;
    private String value;

    public PlayerInfoPacket() {
    }
    public String getName() {
        return this.name;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        // writeMedium keeps only the low 24 bits, so an id survives a round trip only within
        // 0..16777215.
        buf.writeMedium(this.id);
        BufferCodec2.writeString(buf, this.name);
        BufferCodec2.writeString(buf, this.value);
    }

    public int getId() {
        return this.id;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.id = buf.readUnsignedMedium();
        this.name = BufferCodec2.readString(buf);
        this.value = BufferCodec2.readString(buf);
    }

    public PlayerInfoPacket(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
