package com.prisarel.antibot;

class ByteArrayThreadLocal extends ThreadLocal<byte[]> {

   private static int bufferSize = Integer.reverse(0);

   protected byte[] createBuffer() {
      return new byte[bufferSize];
   }

   @Override
   protected byte[] initialValue() {
      return this.createBuffer();
   }
}
