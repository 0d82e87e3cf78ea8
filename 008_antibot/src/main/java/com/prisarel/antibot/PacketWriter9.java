/*
 * A message handler that can also write its data into a Netty buffer for a session.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter9 extends MessageHandler {
   void encode(ByteBuf buf, PacketContext sessionContext);
}
