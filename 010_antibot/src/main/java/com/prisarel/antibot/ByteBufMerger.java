/*
 * Frames each input buffer and merges the framed copies into one CombinedByteBuf. Buffers shorter
 * than threshold get a VarInt 0 marker followed by their raw bytes. Longer ones get their byte
 * count as a VarInt and are copied through the BufferCopier. Each input is released in a finally
 * block once handled, so the caller hands over ownership. writeTo, toByteBuf and getSize all
 * delegate to the merged buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ByteBufMerger implements BufferSerializable {
    private static int startIndex = Integer.reverse(0);
    /**
     * Integer.reverse of the sign bit is 1, the one-byte size of the VarInt 0 marker.
     */
    private static int headerSize = Integer.reverse(-2147483648);
    private static int flagValue = Integer.reverse(0);
    private final CombinedByteBuf merged;

    @Override
    public void writeTo() {
        this.merged.writeTo();
    }

    public ByteBufMerger(ByteBufAllocator byteBufAllocator, BufferCopier bufferCopier, int threshold, ByteBuf ... buffers) {
        ByteBuf[] encoded = new ByteBuf[buffers.length];
        for (int i = startIndex; i < buffers.length; ++i) {
            ByteBuf buffer = buffers[i];
            try {
                ByteBuf out;
                int readableBytes = buffer.readableBytes();
                // With threshold 256 and 100 readable bytes, a 101-byte buffer gets marker 0, then
                // the 100 bytes.
                if (readableBytes < threshold) {
                    // Small buffers get a zero marker followed by the raw bytes
                    out = byteBufAllocator.ioBuffer(readableBytes + headerSize);
                    PacketBufferUtil.writeVarInt(out, flagValue);
                    out.writeBytes(buffer);
                } else {
                    // Capacity is the payload plus whatever prefix length varIntLength reports for
                    // that count.
                    out = byteBufAllocator.ioBuffer(readableBytes + BufferSerializable.varIntLength(readableBytes));
                    PacketBufferUtil.writeVarInt(out, readableBytes);
                    bufferCopier.copy(buffer, out);
                }
                encoded[i] = out;
            } finally {
                // Runs whether or not encoding succeeded, so a buffer that fails mid-encode is
                // still released.
                buffer.release();
            }
        }
        this.merged = new CombinedByteBuf(byteBufAllocator, encoded);
    }

    @Override
    public ByteBuf toByteBuf() {
        return this.merged.toByteBuf();
    }

    public int getSize() {
        return this.merged.totalSize();
    }
}
