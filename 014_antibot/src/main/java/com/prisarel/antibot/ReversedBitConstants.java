/*
 * Builds fourteen public int constants once, when the class initializes. Each private source value
 * is made either by Integer.reverse or by rotating a literal, and the static block then copies the
 * sources into the flag fields in matching order.
 */
package com.prisarel.antibot;

/**
 * Integer constants computed from bit rotations and reversals.
 */
public class ReversedBitConstants {
   private static int maskA = Integer.reverse(2059403264);
   /**
    * Java keeps only the low five bits of an int shift distance, so x >>> n | x << -n is a rotate
    * right by n mod 32, and ~98 + 1 is just -98 written another way.
    */
   private static int maskB = 36 >>> 98 | 36 << ~98 + 1;
   private static int keyLongC;
   private static int keyLongD;
   private static int keyLongE;
   private static int intKeyF;
   private static int keyLongG;
   private static int keyLongH;
   private static int zeroInt;
   private static int nameIndexJ;
   private static int keyLongK;
   private static int keyLongL;
   private static int levelM;
   private static int intKeyN;
   public static final int flagA;
   public static final int flagB;
   public static final int flagC;
   public static final int flagD;
   public static final int flagE;
   public static final int flagF;
   public static final int flagG;
   public static final int flagH;
   public static final int flagI;
   public static final int flagJ;
   public static final int flagK;
   public static final int flagL;
   public static final int flagM;
   public static final int flagN;

   static {
      // & ~0 masks with all ones, so it leaves the rotated value unchanged.
      keyLongC = (134217728 >>> 185 | 134217728 << -185) & ~0;
      keyLongD = (96 >>> 165 | 96 << -165) & ~0;
      keyLongE = Integer.reverse(1073741824);
      intKeyF = Integer.reverse(-1073741824);
      keyLongG = (336 >>> 67 | 336 << -67) & ~0;
      keyLongH = 73728 >>> 140 | 73728 << ~140 + 1;
      zeroInt = Integer.reverse(-1296039936);
      nameIndexJ = 2818048 >>> 112 | 2818048 << -112;
      keyLongK = Integer.reverse(Integer.MIN_VALUE);
      keyLongL = (104 >>> 98 | 104 << -98) & ~0;
      levelM = Integer.reverse(1610612736);
      intKeyN = Integer.reverse(-520093696);
      // maskA and maskB get their values from field initializers, which run before this block
      // because they appear earlier in the source, so the flags can safely read them here.
      flagA = maskA;
      flagB = maskB;
      flagC = keyLongC;
      flagD = keyLongD;
      flagE = keyLongE;
      flagF = intKeyF;
      flagG = keyLongG;
      flagH = keyLongH;
      flagI = zeroInt;
      flagJ = nameIndexJ;
      flagK = keyLongK;
      flagL = keyLongL;
      flagM = levelM;
      flagN = intKeyN;
   }
}
