/*
 * Packet that writes one boolean as a single byte (1 for true, 0 for false), whatever the protocol
 * version, and reports DEFAULT packet settings.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanFieldEncoder implements Packet {

    private final boolean value;

    public BooleanFieldEncoder(boolean value) {
        this.value = value;
    }

    @Override
    public void encode(ByteBuf out, ProtocolVersion version) {
        out.writeBoolean(value);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }
}
