package com.prisarel.antibot;

class EnumOrdinalMapOne {
  private static int secondCase;
  private static int firstCase = 512 >>> 105 | 512 << ~105 + 1;
  private static int thirdCase;
  static final int[] $SwitchMap$com$prisarel$antibot$MappedOption;

  static {
    secondCase = Integer.reverse(1073741824);
    thirdCase = Integer.reverse(-1073741824);
    $SwitchMap$com$prisarel$antibot$MappedOption = new int[MappedOption.values().length];
    try {
      $SwitchMap$com$prisarel$antibot$MappedOption[MappedOption.FIRST.ordinal()] = firstCase;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$MappedOption[MappedOption.SECOND.ordinal()] = secondCase;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$MappedOption[MappedOption.THIRD.ordinal()] = thirdCase;
    } catch (NoSuchFieldError e) {}
  }
}
