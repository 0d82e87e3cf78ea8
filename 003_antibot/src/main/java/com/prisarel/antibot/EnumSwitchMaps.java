/*
 * Builds four int tables, one each for ThreeWayChoice, FiveWayChoice, TwoWayChoice and
 * FourWayChoice, that give every listed constant a case number. The static initializer first
 * computes those numbers into private fields, then sizes each table from values().length and
 * stores each number at its constant's ordinal. The table fields are final, but the arrays stay
 * writable.
 */
package com.prisarel.antibot;

// Case labels for switches over enums, one table per enum, indexed by ordinal.
class EnumSwitchMaps {
   /**
    * Integer.reverse moves the sign bit to bit 0, giving 1. Across the file, each enum's constants
    * get 1, 2, 3 and so on in declaration order.
    */
   private static int threeWayFirst = Integer.reverse(Integer.MIN_VALUE);
   private static int threeWayThird;
   /**
    * The left shift by ~10 + 1, which is -10, uses only the low five bits of the count, so it
    * shifts by 22. That pushes 2048 past bit 31 to 0, leaving 2048 >>> 10, which is 2.
    */
   private static int threeWaySecond = 2048 >>> 10 | 2048 << ~10 + 1;
   static final int[] $SwitchMap$com$prisarel$antibot$FourWayChoice;
   private static int fiveWaySecond;
   private static int fiveWayFourth;
   static final int[] $SwitchMap$com$prisarel$antibot$TwoWayChoice;
   private static int fourWayFourth;
   private static int fiveWayFifth;
   private static int fourWayFirst;
   static final int[] $SwitchMap$com$prisarel$antibot$FiveWayChoice;
   private static int fourWayThird;
   private static int fourWaySecond;
   static final int[] $SwitchMap$com$prisarel$antibot$ThreeWayChoice;
   private static int twoWayFirst;
   private static int fiveWayThird;
   private static int fiveWayFirst;
   private static int twoWaySecond;

   static {
      threeWayThird = Integer.reverse(-1073741824);
      // Shift counts are taken mod 32. For 64 the count becomes 0, so both halves are 1 and the
      // result is 1. For 179 the right shift is 19, giving 2.
      fiveWayFirst = (1 >>> 64 | 1 << ~64 + 1) & -1;
      fiveWaySecond = (1048576 >>> 179 | 1048576 << ~179 + 1) & -1;
      fiveWayThird = Integer.reverse(-1073741824);
      fiveWayFourth = Integer.reverse(536870912);
      // 1073741825 is 2^30 + 1. Shifting right by 254 mod 32 = 30 gives 1, and shifting left by 2
      // gives 4 once the 2^32 bit drops, so the OR is 5.
      fiveWayFifth = (1073741825 >>> 254 | 1073741825 << ~254 + 1) & -1;
      twoWayFirst = Integer.reverse(Integer.MIN_VALUE);
      twoWaySecond = Integer.reverse(1073741824);
      fourWayFirst = (1073741824 >>> 126 | 1073741824 << ~126 + 1) & -1;
      fourWaySecond = Integer.reverse(1073741824);
      // 24576 is 2^14 + 2^13, so shifting right by 141 mod 32 = 13 gives 3, and the left shift by
      // 19 overflows to 0.
      fourWayThird = 24576 >>> 141 | 24576 << ~141 + 1;
      fourWayFourth = Integer.reverse(536870912);
      // Any slot that gets no stored entry keeps 0, a value that none of the computed labels uses.
      $SwitchMap$com$prisarel$antibot$ThreeWayChoice = new int[ThreeWayChoice.values().length];
      // Catching NoSuchFieldError lets initialization go on if the enum loaded at run time lacks
      // this constant; its entry then stays 0.
      try {
         $SwitchMap$com$prisarel$antibot$ThreeWayChoice[ThreeWayChoice.FIRST.ordinal()] = threeWayFirst;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$ThreeWayChoice[ThreeWayChoice.SECOND.ordinal()] = threeWaySecond;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$ThreeWayChoice[ThreeWayChoice.THIRD.ordinal()] = threeWayThird;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$prisarel$antibot$FiveWayChoice = new int[FiveWayChoice.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.FIRST.ordinal()] = fiveWayFirst;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.SECOND.ordinal()] = fiveWaySecond;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.THIRD.ordinal()] = fiveWayThird;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.FOURTH.ordinal()] = fiveWayFourth;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.FIFTH.ordinal()] = fiveWayFifth;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$prisarel$antibot$TwoWayChoice = new int[TwoWayChoice.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$TwoWayChoice[TwoWayChoice.FIRST.ordinal()] = twoWayFirst;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$TwoWayChoice[TwoWayChoice.SECOND.ordinal()] = twoWaySecond;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$prisarel$antibot$FourWayChoice = new int[FourWayChoice.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$FourWayChoice[FourWayChoice.FIRST.ordinal()] = fourWayFirst;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$FourWayChoice[FourWayChoice.SECOND.ordinal()] = fourWaySecond;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$FourWayChoice[FourWayChoice.THIRD.ordinal()] = fourWayThird;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$FourWayChoice[FourWayChoice.FOURTH.ordinal()] = fourWayFourth;
      } catch (NoSuchFieldError e) {}
   }
}
