/*
 * Extends ProtocolBase with opening a session, which returns a PacketType2, and with writing to a
 * ByteBuf for a given ProtocolVersion.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface SessionHandler extends ProtocolBase {
   PacketType2 openSession();

   void write(ByteBuf byteBuf, ProtocolVersion protocolVersion);
}
