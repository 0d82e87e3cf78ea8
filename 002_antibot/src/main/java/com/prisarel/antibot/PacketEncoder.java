/*
 * Adapts a KeyedWriter into a Packet that reports the DELEGATED type and passes each encode call's
 * buffer and context unchanged to that writer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketEncoder implements Packet {

    private final KeyedWriter delegate;

    @Override
    public PacketType state() {
        return PacketType.DELEGATED;
    }

    @Override
    public void encode(ByteBuf byteBuf, PacketContext packetContext) {
        delegate.write(byteBuf, packetContext);
    }

    public PacketEncoder(KeyedWriter delegate) {
        this.delegate = delegate;
    }
}
