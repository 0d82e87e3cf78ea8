package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Implementations consume bytes from buf; direction tells which side sent the packet.
 */
public interface PacketReader extends Tag {

  /**
   * Reads a packet from the {@code buf}.
   * @param buf the buffer to read from
   * @param direction the packet direction
   */
  void readPacket(ByteBuf buf, Direction direction);

}
