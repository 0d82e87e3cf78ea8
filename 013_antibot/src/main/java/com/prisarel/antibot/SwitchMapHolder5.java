/*
 * Sets nine private int fields once, at class initialization, each from a bit-reversed or rotated
 * int literal.
 */
package com.prisarel.antibot;

class SwitchMapHolder5 {
   private static int firstCode = Integer.reverse(-2147483648);
   private static int ninthCode;
   private static int secondCode;
   private static int eighthCode;
   private static int seventhCode;
   private static int fifthCode;
   private static int fourthCode;
   private static int thirdCode;
   private static int sixthCode = (402653184 >>> 26 | 402653184 << -26) & ~0;

   static {
      secondCode = Integer.reverse(1073741824);
      // An int shift count uses only its low five bits, so this rotates right by 227 mod 32, which
      // is 3 places.
      thirdCode = 24 >>> 227 | 24 << -227;
      fourthCode = Integer.reverse(536870912);
      fifthCode = 320 >>> 102 | 320 << -102;
      seventhCode = Integer.reverse(-536870912);
      eighthCode = Integer.reverse(268435456);
      ninthCode = 18432 >>> 43 | 18432 << -43;
   }
}
