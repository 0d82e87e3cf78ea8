/*
 * Copies a buffer's readable bytes behind a VarInt length prefix into a new I/O buffer, and
 * refuses to clear it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import lombok.Getter;

@Getter
public class LengthPrefixedBuf implements VarIntPacket {

  private final ByteBuf buffer;

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  public LengthPrefixedBuf(ByteBufAllocator allocator, ByteBuf buf) {
    int index = buf.readableBytes();
    int size = VarIntPacket.varIntSize(index);
    // Initial and maximum capacity both equal the prefix size plus the payload size.
    ByteBuf lengthPrefixed = allocator.ioBuffer(size + index, size + index);
    try {
      ByteBufCodec.writeVarInt(lengthPrefixed, index);
      lengthPrefixed.writeBytes(buf);
    } finally {
      // Takes ownership of the input buffer, which is released even if writing fails.
      buf.release();
    }
    this.buffer = lengthPrefixed;
  }
}
