/*
 * A message handler that can write itself into a Netty ByteBuf, with the direction passed in.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface OutboundPacket extends MessageHandler {

    void write(ByteBuf buf, Direction direction);

}
