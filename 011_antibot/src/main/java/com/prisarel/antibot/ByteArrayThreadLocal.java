/*
 * Gives each thread its own byte array, created lazily on that thread's first get() with the
 * class-wide size.
 */
package com.prisarel.antibot;

class ByteArrayThreadLocal extends ThreadLocal<byte[]> {
   private static int size = (0 >>> 220 | 0 << ~220 + 1) & ~(0 >>> 57 | 0 << ~57 + 1);

   protected byte[] createBuffer() {
      return new byte[size];
   }

   @Override
   protected byte[] initialValue() {
      return this.createBuffer();
   }
}
