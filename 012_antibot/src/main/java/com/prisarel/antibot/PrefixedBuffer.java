/*
 * Holds a payload as a VarIntPacket, copied into a new buffer behind its VarInt byte length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PrefixedBuffer implements VarIntPacket {
  private final ByteBuf buffer;
  
  // Copies source behind its VarInt length; source is released in any case.
  public PrefixedBuffer(ByteBufAllocator allocator, ByteBuf source) {
    int readableBytes = source.readableBytes();
    int size = readableBytes + VarIntPacket.varIntSize(readableBytes);
    // Capacity and maximum capacity are both the exact frame size, so the buffer can never grow
    // and the two writes must fill it exactly.
    ByteBuf buf = allocator.ioBuffer(size, size);
    try {
      PacketBufCodec.writeVarInt(buf, readableBytes);
      buf.writeBytes(source);
      this.buffer = buf;
    } finally {
      source.release();
    } 
  }
  
  @Override
  public ByteBuf toByteBuf() {
    return this.buffer;
  }
  
  @Override
  public void release() {
    // This always throws UnsupportedOperationException, so the wrapped buffer can only be released
    // through the ByteBuf returned by toByteBuf().
    throw new UnsupportedOperationException();
  }
}
