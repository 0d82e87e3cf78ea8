/*
 * Contract for code that reads a raw Netty buffer travelling in a given direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketHandler11 extends Tag {

    void handle(ByteBuf buf, Direction direction);

}
