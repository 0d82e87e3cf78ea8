/*
 * Maps each Stage constant's ordinal to an int code in a static table that switch statements over
 * Stage can index. Each entry is set in its own try block. If a Stage constant is missing at run
 * time, only that slot stays 0 and class loading still succeeds.
 */
package com.prisarel.antibot;

class StageSwitchMap {
   private static int cipherKeySeed = Integer.reverse(-2147483648);
   private static int defaultThreshold = 6144 >>> 139 | 6144 << -139;
   private static int zeroOffset;
   private static int seedD;
   static final int[] $SwitchMap$com$prisarel$antibot$Stage;

   static {
      zeroOffset = Integer.reverse(1073741824);
      seedD = (-2147483648 >>> 93 | -2147483648 << -93) & ~(0 >>> 233 | 0 << -233);
      // The table is sized from the current Stage count, so any stage not set below keeps the
      // default 0.
      $SwitchMap$com$prisarel$antibot$Stage = new int[Stage.values().length];

      try {
         $SwitchMap$com$prisarel$antibot$Stage[Stage.FIRST.ordinal()] = cipherKeySeed;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$prisarel$antibot$Stage[Stage.SECOND.ordinal()] = zeroOffset;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$prisarel$antibot$Stage[Stage.THIRD.ordinal()] = defaultThreshold;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$prisarel$antibot$Stage[Stage.FOURTH.ordinal()] = seedD;
      } catch (NoSuchFieldError e) {
      }
   }
}
