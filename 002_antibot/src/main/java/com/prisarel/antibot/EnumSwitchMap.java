/*
 * Holds seven private static int codes, each computed with bit reversal or shifts.
 */
package com.prisarel.antibot;

class EnumSwitchMap {
   /**
    * Integer.reverse moves the single set bit from bit 31 to bit 0, so this is 1; the following
    * fields evaluate to 2, 3, 4, 5, 6 and 7 in order.
    */
   private static int firstCode = Integer.reverse(Integer.MIN_VALUE);
   private static int secondCode = Integer.reverse(1073741824);
   private static int thirdCode = Integer.reverse(-1073741824);
   /**
    * Shift distances are taken mod 32: 8>>>1 is 4 and 8<<31 overflows to 0, giving 4.
    */
   private static int fourthCode = 8 >>> 129 | 8 << -129;
   private static int fifthCode = Integer.reverse(-1610612736);
   private static int sixthCode = Integer.reverse(1610612736);
   private static int seventhCode = Integer.reverse(-536870912);
}
