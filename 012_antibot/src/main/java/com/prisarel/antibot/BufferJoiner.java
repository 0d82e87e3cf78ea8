/*
 * Encodes each input buffer as a length-prefixed frame and joins the frames into one MergedBuffer:
 * inputs smaller than the threshold get a varint 0 followed by their raw bytes, while larger ones
 * get a varint of their uncompressed length followed by the compressor's output. Reads, size
 * queries and release all go to that merged buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class BufferJoiner implements VarIntPacket {
  private static int initialIndex;
  /**
   * Evaluates to 1, the byte taken by the varint zero prefix.
   */
  private static int extraCapacity = Integer.reverse(Integer.MIN_VALUE);
  private static int startIndex = Integer.reverse(0);
  private final MergedBuffer composite;

  static {
    // Evaluates to 0, the prefix value that marks a frame as uncompressed.
    initialIndex = (0 >>> 243 | 0 << -243) & ~0;
  }

  /**
   * Takes ownership of every input, releasing each in the finally block.
   */
  public BufferJoiner(ByteBufAllocator allocator, PacketCompressor compressor, int threshold, ByteBuf... bufs) {
    ByteBuf[] converted = new ByteBuf[bufs.length];
    for (int index = startIndex; index < bufs.length; index++) {
      ByteBuf buf = bufs[index];
      try {
        ByteBuf encoded;
        int readableBytes = buf.readableBytes();
        // With threshold 256, a 100-byte input becomes 101 bytes (0x00 plus the payload), while a
        // 256-byte input takes the compressed branch.
        if (readableBytes < threshold) {
          // Below the threshold: a zero length prefix followed by the raw bytes
          encoded = allocator.ioBuffer(readableBytes + extraCapacity);
          PacketBufWriter.writeVarInt(encoded, initialIndex);
          encoded.writeBytes(buf);
        } else {
          // Otherwise: the original length prefix followed by the compressed bytes
          encoded = allocator.ioBuffer(readableBytes + VarIntPacket.varIntSize(readableBytes));
          PacketBufWriter.writeVarInt(encoded, readableBytes);
          compressor.compress(buf, encoded);
        }
        converted[index] = encoded;
      } finally {
        buf.release();
      }
    }
    this.composite = new MergedBuffer(allocator, converted);
  }

  @Override
  public ByteBuf toByteBuf() {
    return this.composite.toByteBuf();
  }

  public int readableCount() {
    return this.composite.readableSize();
  }

  @Override
  public void release() {
    this.composite.release();
  }
}
