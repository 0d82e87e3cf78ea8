/*
 * Copies a packet body into a new IO buffer that starts with the body's length as a VarInt, and
 * hands that buffer out unchanged.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PrefixedByteBuf implements VarIntPacket {

  private final ByteBuf buffer;

  public PrefixedByteBuf(ByteBufAllocator allocator, ByteBuf buf) {
    int readableBytes = buf.readableBytes();
    // The capacity is exactly prefix size plus payload and is also the maximum capacity, so the
    // two writes below fill the buffer without growing it.
    int capacity = VarIntPacket.varIntSize(readableBytes) + readableBytes;
    ByteBuf prefixed = allocator.ioBuffer(capacity, capacity);

    try {
      VarIntWriter.writeVarInt(prefixed, readableBytes);
      prefixed.writeBytes(buf);
      this.buffer = prefixed;
    } finally {
      // The source is released even when copying fails, so the caller gives up ownership of buf by
      // passing it in.
      buf.release();
    }
  }

  @Override
  public ByteBuf asBuffer() {
    return this.buffer;
  }

  @Override
  public void reset() {
    throw new UnsupportedOperationException();
  }
}
