/*
 * Holds a single Netty buffer for a frame. It either wraps a given buffer, or merges several
 * buffers into a new one in which each input is preceded by its var-int length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class MergedByteBuf implements Frame {

  private static int sizeStart = Integer.reverse(0);
  private static int sizeLoopStart = Integer.reverse(0);
  private final ByteBuf buffer;

  @Override
  public ByteBuf getBuffer() {
    // The caller gets its own read and write indices and one extra reference, which it must
    // release.
    return this.buffer.duplicate().retain();
  }

  @Override
  public void flush() {
    // Drops this object's reference, so flush should be called once.
    this.buffer.release();
  }

  // Each buffer is copied behind a var-int prefix holding its length
  public MergedByteBuf(ByteBufAllocator allocator, ByteBuf... buffers) {
    // The first pass sums each payload and its var-int prefix, so the output buffer gets exactly
    // that initial and maximum capacity.
    int totalSize = sizeStart;
    for (int index = sizeLoopStart; index < buffers.length; index++) {
      final ByteBuf byteBuf = buffers[index];
      final int packetSize = byteBuf.readableBytes();
      final int packetSizeSize = Frame.varIntSize(packetSize);
      final int size = packetSize + packetSizeSize;
      totalSize += size;
    }

    final ByteBuf buf = allocator.ioBuffer(totalSize, totalSize);
    for (final ByteBuf buffer : buffers) {
      try {
        ByteBufCodec.writeVarInt(buf, buffer.readableBytes());
        buf.writeBytes(buffer);
      } finally {
        // Each input is released even if writing it fails, so the constructor takes ownership of
        // all of them.
        buffer.release();
      }
    }

    this.buffer = buf;
  }

  @CheckReturnValue
  public static MergedByteBuf of(ByteBuf buffer) {
    return new MergedByteBuf(buffer);
  }

  public  int readableSize() { return this.buffer.readableBytes(); }

}
