package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Implementers serialise themselves into buf for the given direction.
 */
public interface PacketWriter5 extends MessageHandler {
    void write(ByteBuf buf, Direction direction);
}
