package com.prisarel.antibot;

/**
 * Holds two package-visible int arrays and ten private int flags, which the static initializer
 * sets once from constant expressions built with Integer.reverse or 32-bit rotations.
 */
class BitFlags {
   static int[] bitMasksQ;

   static int[] bitMasksR;
   private static int                  bitFlagE;
   private static int                  bitFlagA;
   private static int                  bitFlagI;
   private static int                  bitFlagJ;
   private static int                  bitFlagC;
   private static int                  bitFlagG;
   private static int                  bitFlagF;
   private static int                  bitFlagH;
   private static int                  bitFlagB;
   private static int                  bitFlagD;

   static {
      bitFlagA = Integer.reverse(Integer.MIN_VALUE);
      // x >>> n | x << -n rotates x right by n bits, and Java uses only the low five bits of an
      // int shift distance, so -31 acts as 1.
      bitFlagB = (1 >>> 31 | 1 << -31);
      bitFlagC = Integer.reverse(-1073741824);
      // ~74 + 1 equals -74, giving the same rotation form, and the distance 74 acts as 10.
      bitFlagD = (1024 >>> 74 | 1024 << ~74 + 1);
      bitFlagE = (16 >>> 227 | 16 << ~227 + 1);
      bitFlagF = Integer.reverse(-1073741824);
      bitFlagG = Integer.reverse(536870912);
      bitFlagH = Integer.reverse(-1610612736);
      // & ~0 masks with all ones and leaves the rotated value unchanged.
      bitFlagI = ((25165824 >>> 22 | 25165824 << -22) & ~0);
      bitFlagJ = ((234881024 >>> 121 | 234881024 << ~121 + 1) & ~0);
   }
}
