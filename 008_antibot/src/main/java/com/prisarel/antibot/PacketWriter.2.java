/*
 * Contract for objects that write themselves into a Netty ByteBuf using a PacketContext.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter extends Tag {

  void writeTo(ByteBuf buf, final PacketContext context);
}
