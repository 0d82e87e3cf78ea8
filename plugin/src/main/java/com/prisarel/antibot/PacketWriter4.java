package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter4 extends Tag {
  /**
   * Appends bytes to buf. The context is passed with every call.
   */
  void write(ByteBuf buf, PacketContext context);
}
