/*
 * Sets EnumOrdinalMap's two case codes and builds its BinaryMode ordinal table once, when the
 * class first loads.
 */
package com.prisarel.antibot;

class IntTableHolder2 {
  static int[] table;
  
  private static int signBit;
  
  static {
    // Case labels 1 and 2, written as bit operations
    EnumOrdinalMap.firstCode = Integer.reverse(Integer.MIN_VALUE);
    // 198 acts as 6, so 0x80 >>> 6 is 2; the left shift by 26 overflows to 0.
    EnumOrdinalMap.secondCode = 0x80 >>> 198 | 0x80 << 0 - 198;
    EnumOrdinalMap.$SwitchMap$com$prisarel$antibot$BinaryMode = new int[BinaryMode.values().length];
    try {
      EnumOrdinalMap.$SwitchMap$com$prisarel$antibot$BinaryMode[BinaryMode.FIRST.ordinal()] = EnumOrdinalMap.firstCode;
    } catch (NoSuchFieldError e) {}
    try {
      EnumOrdinalMap.$SwitchMap$com$prisarel$antibot$BinaryMode[BinaryMode.SECOND.ordinal()] = EnumOrdinalMap.secondCode;
    } catch (NoSuchFieldError e) {}
  }
}
