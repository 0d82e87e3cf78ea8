package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ChunkedByteBuf implements BufferCapacityPolicy {

  private final CompositeBuffer composite;

  public ChunkedByteBuf(
      ByteBufAllocator alloc, ZlibCodec processor, int threshold, ByteBuf... bufs) {
    ByteBuf[] res = new ByteBuf[bufs.length];

    for (int i = 0; i < bufs.length; i++) {

      ByteBuf buf = bufs[i];
      try {
        int len = buf.readableBytes();

        ByteBuf out;

        if (len < threshold) {
          // below the threshold: a zero length marker followed by the raw bytes
          out = alloc.ioBuffer(len + 1);
          BufferCodec.writeVarInt(out, 0);
          out.writeBytes(buf);
        } else {
          out = alloc.ioBuffer(len + BufferCapacityPolicy.capacityFor(len));
          BufferCodec.writeVarInt(out, len);
          processor.deflate(buf, out);
        }

        res[i] = out;
      } finally {
        buf.release();
      }
    }
    composite = new CompositeBuffer(alloc, res);
  }

  public int getReadableBytes() {
    return composite.readableSize();
  }

  @Override
  public ByteBuf getBuffer() {
    return composite.duplicateBuffer();
  }

  @Override
  public void release() {
    composite.releaseBuffer();
  }
}
