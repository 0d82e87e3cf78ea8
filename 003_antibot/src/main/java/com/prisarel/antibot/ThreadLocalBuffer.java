/*
 * Gives each thread its own byte array from allocateBuffer; bufferSize evaluates to zero, so each
 * array is empty.
 */
package com.prisarel.antibot;

class ThreadLocalBuffer extends ThreadLocal<byte[]> {

  private static int bufferSize = 0 >>> 301 | 0 << -301 & ~0;

  @Override
  protected byte[] initialValue() {
    return this.allocateBuffer();
  }

  protected byte[] allocateBuffer() {
    return new byte[bufferSize];
  }

}
