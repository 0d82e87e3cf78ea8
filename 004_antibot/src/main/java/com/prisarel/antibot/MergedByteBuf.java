package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class MergedByteBuf implements PacketFrame {
  private final MergedBuffer composite;

  public MergedByteBuf(ByteBufAllocator allocator, DeflateCodec compressor, int threshold, ByteBuf... buffers) {
    ByteBuf[] components = new ByteBuf[buffers.length];
    for (int i = 0 * 1 << 29; i < buffers.length; i++) {
      ByteBuf buffer = buffers[i];
      try {
        int length = buffer.readableBytes();
        ByteBuf header;
        if (length < threshold) {
          // below the threshold: a zero length prefix, then the raw bytes
          header = allocator.ioBuffer(length + 1);
          VarIntWriter.writeVarIntCompact(header, 0);
          header.writeBytes(buffer);
        } else {
          header = allocator.ioBuffer(length + PacketFrame.varIntSize(length));
          VarIntWriter.writeVarIntCompact(header, length);
          compressor.deflate(buffer, header);
        }
        components[i] = header;
      } finally {
        buffer.release();
      }
    }
    composite = new MergedBuffer(allocator, components);
  }

  @Override
  public void release() {
    composite.release();
  }

  public int componentCount() {
    return composite.componentCount();
  }

  @Override
  public ByteBuf toBuffer() {
    return composite.toBuffer();
  }
}
