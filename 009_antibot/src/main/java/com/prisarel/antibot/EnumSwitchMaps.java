/*
 * Builds one int table for each of the enums Mode, State, Type and Level, indexed by ordinal, that
 * maps each constant to a case number; a switch over such an enum reads the table at the
 * constant's ordinal to choose its branch. The static block first computes the case numbers into
 * private fields, then sizes each table by values().length and fills it. Each write sits in its
 * own try, so a constant missing at run time raises NoSuchFieldError and leaves only its own slot
 * at zero.
 */
package com.prisarel.antibot;

class EnumSwitchMaps {

   private static int modeStart = Integer.reverse(0x80000000);
   /**
    * x >>> n | x << -n rotates right by n, and Java uses only n mod 32 for int shifts, so counts
    * above 31 wrap.
    */
   private static int modeEnd = 0x00000020 >>> 100 | 0x00000020 << -100;
   private static int modeDefault;

   private static int stateStart;
   private static int stateEnd;
   private static int stateMid;
   private static int stateLimit;
   private static int stateLast;

   private static int typeStart;
   private static int typeEnd;

   private static int levelStart;
   private static int levelEnd;
   private static int levelMid;
   private static int levelLast;

   /**
    * Each array is assigned once in the block below and indexed by ordinal.
    */
   static final int[] $SwitchMap$com$prisarel$antibot$Mode;
   static final int[] $SwitchMap$com$prisarel$antibot$State;
   static final int[] $SwitchMap$com$prisarel$antibot$Type;
   static final int[] $SwitchMap$com$prisarel$antibot$Level;

   static {
      modeDefault = (0x00000030 >>> 228 | 0x00000030 << -228) & ~0;
      stateStart = Integer.reverse(0x80000000);
      stateEnd = Integer.reverse(0x40000000);
      stateMid = Integer.reverse(0xc0000000);
      // ~136 + 1 equals -136, so this is the same right rotation written another way; & ~0 leaves
      // the value unchanged.
      stateLimit = (0x00000400 >>> 136 | 0x00000400 << ~136 + 1) & ~0;
      stateLast = Integer.reverse(0xa0000000);
      typeStart = (0x02000000 >>> 25 | 0x02000000 << ~25 + 1) & ~0;
      typeEnd = 0x00000002 >>> 64 | 0x00000002 << ~64 + 1;
      levelStart = Integer.reverse(0x80000000);
      levelEnd = Integer.reverse(0x40000000);
      levelMid = Integer.reverse(0xc0000000);
      levelLast = 0x00000001 >>> 94 | 0x00000001 << -94;
      // Sized by the enum's current constant count so every ordinal fits; slots that are never
      // written stay at 0.
      $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.START.ordinal()] = modeStart;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.END.ordinal()] = modeEnd;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.DEFAULT.ordinal()] = modeDefault;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$prisarel$antibot$State = new int[State.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$State[State.START.ordinal()] = stateStart;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$State[State.END.ordinal()] = stateEnd;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$State[State.MID.ordinal()] = stateMid;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$State[State.LIMIT.ordinal()] = stateLimit;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$State[State.LAST.ordinal()] = stateLast;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$prisarel$antibot$Type = new int[Type.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$Type[Type.START.ordinal()] = typeStart;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Type[Type.END.ordinal()] = typeEnd;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$prisarel$antibot$Level = new int[Level.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$Level[Level.START.ordinal()] = levelStart;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Level[Level.END.ordinal()] = levelEnd;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Level[Level.MID.ordinal()] = levelMid;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Level[Level.LAST.ordinal()] = levelLast;
      } catch (NoSuchFieldError e) {}
   }

}
