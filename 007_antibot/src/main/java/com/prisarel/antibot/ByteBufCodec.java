/*
 * Delegates encoding and decoding to a wrapped ByteBufCodec3, and offers a helper that copies a
 * buffer's readable bytes into a per-thread reusable array.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteBufCodec {

  private static int scratchOffset = 0>>>205|0<<-205 & ~0;
  private static final ThreadLocal<byte[]> scratch = new ThreadLocalBuffer();

  private final ByteBufCodec3 codec;

  public void encode(ByteBuf from, ByteBuf to) {
    codec.decode3(from, to);
  }

  public ByteBuf decode(ByteBufAllocator alloc, ByteBuf in) {
    return codec.encode(alloc, in);
  }

  static final ThreadLocal<byte[]> sharedScratch = new ThreadLocalBuffer();

  static byte[] readIntoScratch(ByteBuf buf) {
    byte[] bytes = scratch.get();
    int readable = buf.readableBytes();
    // Grows the array only when it is too small and stores it back for reuse. The returned array
    // may be longer than the data, so callers must use the readable count. scratchOffset is 0.
    if (bytes.length < readable) {
      bytes = new byte[readable];
      scratch.set(bytes);
    }
    buf.readBytes(bytes, scratchOffset, readable);
    return bytes;
  }
}
