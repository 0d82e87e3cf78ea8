/*
 * Interface pairing process and encode with a static varint byte-length helper.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface VarIntSerializable {

  void process();

  static int varIntSize(int input) {
    // Each mask tests the bits above 7k, so 300 gives 2 and any negative gives 5.
    if ((input & -(1 << 7)) == 0) {
      return 1;
    } else if ((input & -(1 << 14)) == 0) {
      return 2;
    } else if ((input & -(1 << 21)) == 0) {
      return 3;
    } else {
      return (input & -1 << 28) == 0 ? 4 : 5;
    }
  }

  ByteBuf encode();
}
