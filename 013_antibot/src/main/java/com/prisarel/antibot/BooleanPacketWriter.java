/*
 * Writes one boolean into a Netty buffer, whatever the direction argument is, and always reports
 * ProtocolState.INITIAL as its packet type.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanPacketWriter implements Packet {

    private final boolean value;

    @Override
    public void write(ByteBuf buf, PacketType direction) {
        // Netty's writeBoolean writes a single byte, 1 for true and 0 for false.
        buf.writeBoolean(this.value);
    }

    @Override
    public ProtocolState getPacketType() {
        return ProtocolState.INITIAL;
    }

    public BooleanPacketWriter(boolean value) {
        this.value = value;
    }
}
