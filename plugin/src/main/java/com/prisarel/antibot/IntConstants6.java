/*
 * Publishes ten int constants, each computed once in the static initializer by rotating or
 * bit-reversing a literal and then copied from a private field into a public final one.
 */
package com.prisarel.antibot;

public final class IntConstants6 {
   public static final int EIGHT;
   private static int eight;
   public static final int ELEVEN;
   private static int eleven;
   private static int one;
   private static int fifteen;
   private static int otherOne;
   public static final int TWENTY_THREE;
   private static int twentyThree;
   public static final int FIFTEEN;
   private static int otherZero;
   public static final int OTHER_ZERO;
   public static final int OTHER_ONE;
   public static final int ZERO;
   private static int two;
   private static int nine;
   public static final int ONE;
   private static int zero;
   public static final int NINE;
   public static final int TWO;

   static {
      zero = 0 >>> 45 | 0 << -45;
      // Rotation counts mod 32: 2^30 >>> 30 is 1 and 2^30 << 2 overflows to 0, so one is 1.
      one = 1073741824 >>> 126 | 1073741824 << -126;
      eleven = 46137344 >>> 150 | 46137344 << ~150 + 1;
      // 0xE8000000 reversed is 0x17, which is 23.
      twentyThree = Integer.reverse(-402653184);
      otherZero = (0 >>> 48 | 0 << ~48 + 1) & ~0;
      two = 268435456 >>> 187 | 268435456 << -187;
      // Reversing MIN_VALUE moves its single top bit to bit 0, giving 1.
      otherOne = Integer.reverse(Integer.MIN_VALUE);
      eight = 8388608 >>> 180 | 8388608 << -180;
      nine = Integer.reverse(-1879048192);
      fifteen = 503316480 >>> 25 | 503316480 << ~25 + 1;
      // All public finals are assigned after every private value is computed, so no reader sees a
      // partial set once the class is initialized.
      ZERO = zero;
      ONE = one;
      ELEVEN = eleven;
      TWENTY_THREE = twentyThree;
      OTHER_ZERO = otherZero;
      TWO = two;
      OTHER_ONE = otherOne;
      EIGHT = eight;
      NINE = nine;
      FIFTEEN = fifteen;
   }
}
