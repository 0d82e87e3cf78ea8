/*
 * Carries an integer id with a name and a value string, read from and written to a Netty buffer as
 * a three-byte id followed by two strings through PacketUtils; the protocol version does not
 * change the layout.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NamedValuePacket implements PacketPart {

    private int id;
    private String name;
    private String value;

    public NamedValuePacket(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /**
     * Leaves id at 0 and both strings null until read fills them.
     */
    public NamedValuePacket() {}

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void read(ByteBuf byteBuf, int protocolVersion) {
        // readUnsignedMedium yields 0 to 16777215, while writeMedium keeps only the low 24 bits,
        // so an id of 16777216 is written as 0 and negative ids come back as positive values.
        id = byteBuf.readUnsignedMedium();
        name = PacketUtils.readDefaultString(byteBuf);
        value = PacketUtils.readDefaultString(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, int protocolVersion) {
        byteBuf.writeMedium(id);
        PacketUtils.writeString(byteBuf, name);
        PacketUtils.writeString(byteBuf, value);
    }
}
