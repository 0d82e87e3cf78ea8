/*
 * Declares a handler that takes a raw Netty buffer together with the direction the traffic flows.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketHandler12 extends MessageHandler {

    void handle(ByteBuf byteBuf, Direction direction);

}
