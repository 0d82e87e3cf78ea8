/*
 * Carries an id, a payload type and a text as one packet. encode and decode use the same order:
 * the id as a VarInt, the type's ordinal as one byte, then the text through ByteArrayReader. The
 * no-argument constructor leaves the fields unset for decode to fill.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketPayload implements Packet {

    private int id;
    private PayloadType type;
    private String text;

    public PacketPayload() {
    }

    public PacketPayload(int id, PayloadType type, String text) {
        this.id = id;
        this.type = type;
        this.text = text;
    }

    @Override
    public void encode(ByteBuf buf, int protocolVersion) {
        ByteArrayReader.writeVarInt(buf, id);
        // writeByte keeps only the low eight bits of the ordinal, and a null type throws
        // NullPointerException here.
        buf.writeByte(type.ordinal());
        ByteArrayReader.writeString(buf, text);
    }

    @Override
    public void decode(ByteBuf buf, int protocolVersion) {
        id = ByteArrayReader.readVarInt(buf);
        type = PayloadType.fromOrdinal(buf.readByte());
        text = ByteArrayReader.readStringValue(buf);
    }

    public int getId() {
        return this.id;
    }

    public PayloadType getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }
}
