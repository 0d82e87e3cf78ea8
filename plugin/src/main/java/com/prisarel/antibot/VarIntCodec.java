/*
 * Declares a writer over a Netty ByteBuf with write and flush, plus a static size helper for
 * VarInt values.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface VarIntCodec {

  /**
   * Counts 7-bit groups: 300 needs 2 bytes, and any negative value sets the top bits and takes 5.
   */
  static int varIntSize(int value) {
    if ((value & (0xFFFFFFFF << 7)) == 0) {
      return 1;
    }

    if ((value & (0xFFFFFFFF << 14)) == 0) {
      return 2;
    }

    if ((value & (0xFFFFFFFF << 21)) == 0) {
      return 3;
    }

    if ((value & (0xFFFFFFFF << 28)) == 0) {
      return 4;
    }

    return 5;
  }

  void write(ByteBuf buf);

  void flush();

}
