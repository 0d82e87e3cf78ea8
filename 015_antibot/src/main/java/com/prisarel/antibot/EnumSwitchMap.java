/*
 * Fills, once at class load, a table from ChannelFlag ordinals to case numbers.
 */
package com.prisarel.antibot;

// Maps ChannelFlag ordinals to the case labels used by switch statements.
class EnumSwitchMap {
   /**
    * Reversing the sign bit gives 1; the next line gives 2.
    */
   private static int firstValue = Integer.reverse(-2147483648);
   private static int secondValue = Integer.reverse(1073741824);
   static final int[] channelFlagSwitchMap = new int[ChannelFlag.values().length];

   static {
      // A missing constant leaves its slot at 0.
      try {
         channelFlagSwitchMap[ChannelFlag.firstValue.ordinal()] = firstValue;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         channelFlagSwitchMap[ChannelFlag.secondValue.ordinal()] = secondValue;
      } catch (NoSuchFieldError ignored) {
      }

   }
}
