/*
 * A MessageHandler that writes into a Netty ByteBuf with the help of a PacketContext.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketEncoder13 extends MessageHandler {

  void encode(ByteBuf buffer, PacketContext context);
}
