/*
 * Writes one fixed boolean, chosen at construction, into a Netty buffer as a single byte, and
 * reports PacketState.BOOLEAN as its counter.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

/**
 * Packet field holding a single boolean value.
 */
@RequiredArgsConstructor
public class BooleanField implements PacketListener {

    private final boolean flag;

    @Override
    public void write(ByteBuf out, ProtocolDirection direction) {
        out.writeBoolean(flag);
    }

    @Override
    public PacketState getCounter() {
        return PacketState.BOOLEAN;
    }
}
