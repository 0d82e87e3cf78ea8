/*
 * Wraps a StringPayload as a Packet of type DATA, passing each write straight to the payload with
 * the same buffer and encode context.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketWriter2 implements Packet {

  private final StringPayload context;

  public PacketWriter2(StringPayload context) {
    this.context = context;
  }

  @Override
  public void write(ByteBuf buf, EncodeContext ctx) {
    this.context.write(buf, ctx);
  }

  @Override
  public PacketType getPacketType() {
    return PacketType.DATA;
  }
}
