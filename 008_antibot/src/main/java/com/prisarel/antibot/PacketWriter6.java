/*
 * Writes a message into a ByteBuf in a form chosen by Direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter6 extends MessageHandler {

    void write(ByteBuf buf, Direction dir);

}
