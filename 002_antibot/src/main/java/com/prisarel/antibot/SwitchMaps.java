/*
 * Holds package-private static int fields whose values are worked out at class load with bit
 * shifts, masks and Integer.reverse.
 */
package com.prisarel.antibot;

class SwitchMaps {
   private static int d = 8388608 >>> 247 | 8388608 << ~247 + 1;
   private static int i = 16777216 >>> 216 | 16777216 << -216 & ~0;
   private static int e = 128 >>> 70 | 128 << ~70 + 1 & ~0;
   private static int h;
   private static int n;
   private static int a = 1024 >>> 10 | 1024 << -10;
   private static int k;
   private static int c = Integer.reverse(-1073741824);
   private static int m;
   private static int l = 128 >>> 6 | 128 << -6;
   private static int j;
   private static int f = 1572864 >>> 147 | 1572864 << -147 & ~0;
   private static int b = Integer.reverse(1073741824);
   private static int g = Integer.reverse(536870912);

   static {
      h = Integer.reverse(-1610612736);
      k = Integer.reverse(-2147483648);
      m = Integer.reverse(-1073741824);
      j = 8 >>> 130 | 8 << -130;
      n = 32768 >>> 77 | 32768 << -77 & ~0;
   }
}
