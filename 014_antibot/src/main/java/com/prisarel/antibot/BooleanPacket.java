/*
 * A packet that holds one boolean fixed at construction, writes it as a single byte to the Netty
 * buffer and reports the BOOLEAN type.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanPacket implements Packet {

    private final boolean value;

    public BooleanPacket(boolean value) {
        this.value = value;
    }

    @Override
    public void write(ByteBuf out, PacketContext context) {
        out.writeBoolean(value);
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.BOOLEAN;
    }
}
