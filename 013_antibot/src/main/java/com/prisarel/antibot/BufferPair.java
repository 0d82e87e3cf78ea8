/*
 * Stores a named set of prebuilt buffers, one per packet type, and a shared suffix, and joins one
 * entry with the suffix into a fresh buffer from the channel's allocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

public class BufferPair {

  private final String name;
  private final ByteBuf[] buffers;
  private final ByteBuf suffix;

  public BufferPair(String name, ByteBuf[] buffers, ByteBuf suffix) {
    this.name = name;
    this.buffers = buffers;
    this.suffix = suffix;
  }

  // Builds a new buffer holding the entry for the given type followed by the shared suffix.
  @CheckReturnValue
  public ByteBuf combine(Channel channel, PacketType packetType) {
    // Entries are indexed by the type's ordinal, so the array needs a slot for each type passed
    // in.
    ByteBuf buffer = buffers[packetType.ordinal()];
    ByteBuf copy = channel.alloc().ioBuffer(buffer.readableBytes() + suffix.readableBytes());
    // Reading through a duplicate leaves the stored buffer's reader index untouched, so the same
    // entry can be combined again.
    copy.writeBytes(buffer.duplicate().retain());
    copy.writeBytes(suffix.duplicate().retain());
    return copy;
  }

  public String getName() {
    return name;
  }
}
