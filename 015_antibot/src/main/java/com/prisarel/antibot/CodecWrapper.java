/*
 * Passes encode and decode straight to the delegate given at construction, and drains a buffer's
 * readable bytes into a per-thread array that is reused across calls.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CodecWrapper {

  private static final ThreadLocal<byte[]> buffer = new ThreadLocalBuffer();
  static final ThreadLocal<byte[]> sharedBuffer = new ThreadLocalBuffer();
  private static int offset;
  private final CodecDelegate delegate;

  public void encode(ByteBuf input, ByteBuf output) {
    delegate.encode(input, output);
  }

  public ByteBuf decode(ByteBufAllocator alloc, ByteBuf input) {
    return delegate.decode(alloc, input);
  }

  // Reads all readable bytes into a per-thread buffer, which may be longer than the data read.
  static byte[] copyReadable(ByteBuf source) {
    byte[] bytes = buffer.get();
    int readable = source.readableBytes();
    // The array only grows, so later, smaller reads leave stale bytes past the data; callers must
    // know the length separately.
    if (bytes.length < readable) {
      bytes = new byte[readable];
      buffer.set(bytes);
    }

    source.readBytes(bytes, offset, readable);
    return bytes;
  }

  static {
    offset = Integer.reverse(0);
  }
}
