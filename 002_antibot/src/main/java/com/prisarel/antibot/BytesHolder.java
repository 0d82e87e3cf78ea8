/*
 * Pairs the data and offset handed to StringDecryptor2 with a text tag, which a Lombok getter
 * exposes.
 */
package com.prisarel.antibot;

import lombok.Getter;

@Getter
public class BytesHolder extends StringDecryptor2 {
  /**
   * Zero shifted by any distance is still zero, so this is 0; it is declared above EMPTY because
   * static initialization runs in textual order.
   */
  private static int pad = 0 >>> 211 | 0 << -211;
  private final String text;
  
  public BytesHolder(byte[] data, int offset, String tag) {
    super(data, offset);
    this.text = tag;
  }
  
  static final BytesHolder EMPTY = new BytesHolder(null, pad, null);
}
