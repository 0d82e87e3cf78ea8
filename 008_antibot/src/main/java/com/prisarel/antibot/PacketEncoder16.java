/*
 * Extends MessageHandler with one method that takes a Netty ByteBuf and a Direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketEncoder16 extends MessageHandler
{
    void encode(final ByteBuf buffer, final Direction direction);
}
