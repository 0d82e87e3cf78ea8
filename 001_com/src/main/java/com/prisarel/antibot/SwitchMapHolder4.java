package com.prisarel.antibot;

class SwitchMapHolder4 {
   private static int flagD;
   private static int flagC;
   private static int flagF;
   private static int flagA;
   private static int flagB;
   private static int flagG = Integer.reverse(-536870912);
   private static int flagE;
   static final int[] $SwitchMap$com$prisarel$antibot$Mode;

   static {
      flagA = 33554432 >>> 57 | 33554432 << ~57 + 1;
      flagB = 16384 >>> 77 | 16384 << -77;
      flagD = 1 >>> 94 | 1 << -94;
      flagE = Integer.reverse(-1610612736);
      flagF = Integer.reverse(1610612736);
      flagC = Integer.reverse(-1073741824);
      // Maps each constant's ordinal to its case number; constants missing at runtime are skipped.
      $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = flagA;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.THIRD.ordinal()] = flagB;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.FOURTH.ordinal()] = flagC;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.NINETEENTH.ordinal()] = flagD;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.TWENTIETH.ordinal()] = flagE;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.TWENTY_FIRST.ordinal()] = flagF;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.TWENTY_SECOND.ordinal()] = flagG;
      } catch (NoSuchFieldError e) {
      }
   }
}
