/*
 * Sends a PacketType2 and, for every type except NONE, a string array. The type is stored as its
 * ordinal in a single byte, and read uses the same order as write.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class EnumArrayPacket implements Packet {
    private PacketType2 type;
    private String[] payload;

    public EnumArrayPacket() {}

    public EnumArrayPacket(PacketType2 type, String[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public PacketType2 getType() {
        return type;
    }

    public String[] getPayload() {
        return payload;
    }

    // The NONE type carries no payload
    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        // Only the low 8 bits of the ordinal are written, and readByte returns them as a signed
        // byte for fromOrdinal to map back.
        buf.writeByte(type.ordinal());
        if (type != PacketType2.NONE) ByteBufReader.writeStringArray(buf, payload);
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        type = PacketType2.fromOrdinal(buf.readByte());
        // When NONE is read, payload keeps its prior value, which is null on a freshly constructed
        // packet.
        if (type != PacketType2.NONE) payload = ByteBufReader.readStringArray(buf);
    }
}
