/*
 * Builds one outbound frame from a packet body and hands it to a LengthPrefixedBuffer, which then
 * supplies the final buffer and handles release. A body shorter than the threshold is written as a
 * compact varint marker followed by the raw bytes. A longer body is written as its varint length
 * followed by its deflated bytes. The input buffer is released whichever branch runs.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class CopiedBufferHolder implements PacketFrame {

    private final LengthPrefixedBuffer delegate;
    private static int markerSize = Integer.reverse(-2147483648);
    private static int uncompressedMarker = (0 >>> 117 | 0 << -117) & ~(0);

   public CopiedBufferHolder(ByteBufAllocator allocator, DeflateCodec codec, int threshold, ByteBuf buf) {
      ByteBuf uncompressed;
      try {
         // id is the count of readable body bytes, not an identifier; it picks the branch and
         // sizes the output.
         int id = buf.readableBytes();
         if (id < threshold) {
            uncompressed = allocator.ioBuffer(id + markerSize);
            VarIntWriter.writeVarIntCompact(uncompressed, uncompressedMarker);
            uncompressed.writeBytes(buf);
         } else {
            // The initial capacity is the body size plus the width of its varint length; the
            // deflated bytes follow that length prefix.
            uncompressed = allocator.ioBuffer(id + PacketFrame.varIntSize(id));
            VarIntWriter.writeVarIntCompact(uncompressed, id);
            codec.deflate(buf, uncompressed);
         }
      } finally {
         // Releasing in finally frees the caller's buffer even if allocation or deflate throws, so
         // the caller must not use buf after this constructor.
         buf.release();
      }

      // The delegate receives the assembled buffer, and both release and toBuffer below only
      // forward to it.
      delegate = new LengthPrefixedBuffer(uncompressed.alloc(), uncompressed);
   }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public ByteBuf toBuffer() {
        return delegate.toBuffer();
    }
}
