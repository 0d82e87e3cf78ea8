package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class CompressionWrapper {
   private static int offset = 0 >>> 119 | 0 << ~119 + 1;
   private final PacketCodec2 compressor;
   private static final ThreadLocal<byte[]> bufferCache = new ThreadLocalBuffer();
   static final ThreadLocal<byte[]> sharedCache = new ThreadLocalBuffer();

   public ByteBuf compress(ByteBufAllocator allocator, ByteBuf source) {
	       return this.compressor.encode(allocator, source);
	   }

   public CompressionWrapper(PacketCodec2 compressor) {
      this.compressor = compressor;
   }

   static byte[] copyToThreadBuffer(ByteBuf requests) {
      byte[] buffer = bufferCache.get();
      int s = requests.readableBytes();
      if (buffer.length < s) {
         bufferCache.set(buffer = new byte[s]);
      }

      requests.readBytes(buffer, offset, s);
      return buffer;
   }

   public void writeTo(ByteBuf packet, ByteBuf resultBuf) {
      this.compressor.decode3(packet, resultBuf);
   }
}
