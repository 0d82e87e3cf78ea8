/*
 * Frames a packet by copying its bytes into a new I/O buffer behind a VarInt length prefix, then
 * releasing the source so the frame owns the only copy.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class LengthPrefixedBuffer implements BufferCapacityPolicy {

  private final ByteBuf buffer;

  // Copies the given buffer behind a VarInt length prefix and releases the source
  public LengthPrefixedBuffer(ByteBufAllocator allocator, ByteBuf buf) {
    int packetLength = buf.readableBytes();
    // This is the prefix size plus the payload: if 200 readable bytes need a 2-byte prefix,
    // capacity is 202. Setting max capacity to the same value stops the buffer from growing.
    int requiredCapacity = BufferCapacityPolicy.varIntSize(packetLength) + packetLength;
    ByteBuf tmpBuf = allocator.ioBuffer(requiredCapacity, requiredCapacity);
    try {
      FrameLengthReader.writeVarInt(tmpBuf, packetLength);
      tmpBuf.writeBytes(buf);
      buffer = tmpBuf;
    } finally {
      // The finally block releases the source even when writing throws, so callers must not touch
      // buf after construction.
      buf.release();
    }
  }

  @Override
  public ByteBuf getBuffer() {
    return buffer;
  }

  @Override
  public void flush() {
    throw new UnsupportedOperationException();
  }
}
