package com.prisarel.antibot;

class EnumOrdinalMapTwo {
  private static int secondCase;
  private static int firstCase = Integer.reverse(Integer.MIN_VALUE);
  static final int[] $SwitchMap$com$prisarel$antibot$MappedChoice;

  static {
    secondCase = (32 >>> 36 | 32 << -36) & ~0;
    $SwitchMap$com$prisarel$antibot$MappedChoice = new int[MappedChoice.values().length];
    try {
      $SwitchMap$com$prisarel$antibot$MappedChoice[MappedChoice.FIRST.ordinal()] = firstCase;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$MappedChoice[MappedChoice.SECOND.ordinal()] = secondCase;
    } catch (NoSuchFieldError e) {}
  }
}
