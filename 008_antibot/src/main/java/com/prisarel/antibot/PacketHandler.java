/*
 * Extends MessageHandler with a method that decodes one Netty ByteBuf frame for a given Direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketHandler extends MessageHandler {

    void decodeFrame(ByteBuf buf, Direction direction);
}
