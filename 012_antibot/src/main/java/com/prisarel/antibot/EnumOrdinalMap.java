/*
 * Builds a table from each MappedType ordinal to an int case number, FIRST to 1 and SECOND to 2,
 * so a switch on that enum can branch on plain ints.
 */
package com.prisarel.antibot;

// Maps enum ordinals to switch case labels
class EnumOrdinalMap {
   static final int[] $SwitchMap$com$prisarel$antibot$MappedType;
   private static int secondCase;
   private static int firstCase = (262144 >>> 18 | 262144 << -18) & ~0;

   static {
      secondCase = Integer.reverse(1073741824);
      $SwitchMap$com$prisarel$antibot$MappedType = new int[MappedType.values().length];
      try {
         // If a constant is absent at runtime, the NoSuchFieldError is ignored and its slot stays
         // 0.
         $SwitchMap$com$prisarel$antibot$MappedType[MappedType.FIRST.ordinal()] = firstCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$MappedType[MappedType.SECOND.ordinal()] = secondCase;
      } catch (NoSuchFieldError e) {}
   }
}
