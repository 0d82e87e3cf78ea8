/*
 * Packet carrying a type and a name, encoded as one ordinal byte followed by a string; the
 * no-argument constructor leaves both null until read fills them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TypedNamePacket implements Packet2 {

    private PacketType2 type;
    private String name;

    public TypedNamePacket(PacketType2 type, String name) {
        this.type = type;
        this.name = name;
    }

    public TypedNamePacket() {}

    public String getName() {
        return this.name;
    }

    @Override
    public void read(ByteBuf buf, int id) {
        this.type = PacketType2.fromOrdinal(buf.readByte());
        this.name = BufferCodec2.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int id) {
        // writeByte keeps only the low eight bits of the ordinal, and read must use this same
        // field order.
        buf.writeByte(this.type.ordinal());
        BufferCodec2.writeString(buf, this.name);
    }

    public PacketType2 getType() {
        return this.type;
    }
}
