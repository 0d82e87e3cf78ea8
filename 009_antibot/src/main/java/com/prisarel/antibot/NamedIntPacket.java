/*
 * Carries an int value and a name, sent as a VarInt followed by a string. The protocol number
 * argument is not used.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class NamedIntPacket implements Packet3 {

    private String name;
    private int value;

    @Override
    public void write(ByteBuf buf, int i) {
        // The wire order is value before name, the reverse of the field declarations, and read
        // follows the same order.
        PacketCodec.writeVarInt(buf, value);
        PacketCodec.writeString(buf, name);
    }

    @Override
    public void read(ByteBuf buf, int i) {
        value = PacketCodec.readVarInt(buf);
        name = PacketCodec.readNullableString(buf);
    }

    public NamedIntPacket(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
