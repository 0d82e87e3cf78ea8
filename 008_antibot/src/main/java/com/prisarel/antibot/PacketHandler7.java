/*
 * Message handler that processes a raw Netty buffer together with its Direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketHandler7
extends MessageHandler {
    public void handle(ByteBuf buf, Direction direction);
}
