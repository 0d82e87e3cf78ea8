package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BufferCodecWrapper {

  private static final ThreadLocal<byte[]> bufferCache = new ThreadLocalBuffer();
  static final ThreadLocal<byte[]> sharedBufferCache = new ThreadLocalBuffer();

  private final ByteBufCodec codec;

  /**
   * Returns a per-thread array that grows but never shrinks. Only the first readableBytes entries
   * are valid, and the next call on the same thread overwrites them. Advances buf's reader index.
   */
  static byte[] copyReadable(ByteBuf buf) {
    byte[] bytes = bufferCache.get();
    int readableBytes = buf.readableBytes();
    if (bytes.length < readableBytes) {
      bufferCache.set((bytes = new byte[readableBytes]));
    }
    buf.readBytes(bytes, 0, readableBytes);
    return bytes;
  }

  public void encode(ByteBuf buf, ByteBuf out) {
    codec.encode(buf, out);
  }

  public ByteBuf decode(ByteBufAllocator allocator, ByteBuf buf) {
    return codec.decode(allocator, buf);
  }
}
