/*
 * Gives the number of bytes a VarInt encoding of an int needs, at seven payload bits per byte.
 */
package com.prisarel.antibot;

public interface VarIntUtil {

  static int varIntSize(int value) {
    // Each mask tests for set bits above the next 7-bit boundary. For example, 300 has bits above
    // bit 6 but none above bit 13, so it needs 2 bytes. Any negative value sets bit 31 and needs
    // 5.
    if ((value & (-1 << 7)) == 0) {
      return 1;
    } else if ((value & (-1 << 14)) == 0) {
      return 2;
    } else if ((value & (-1 << 21)) == 0) {
      return 3;
    } else if ((value & (-1 << 28)) == 0) {
      return 4;
    } else {
      return 5;
    }
  }
}
