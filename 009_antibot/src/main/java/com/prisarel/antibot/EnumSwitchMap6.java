package com.prisarel.antibot;

class EnumSwitchMap6 {
  private static int indexOne;
  
  private static int indexTwo = 1073741824 >>> 29 | 1073741824 << ~29 + 1;
  
  private static int indexThree;
  
  private static int indexFour;
  
  static final int[] $SwitchMap$com$prisarel$antibot$CheckType;
  
  static {
    indexOne = Integer.reverse(-2147483648);
    indexThree = Integer.reverse(-1073741824);
    indexFour = Integer.reverse(536870912);
    $SwitchMap$com$prisarel$antibot$CheckType = new int[CheckType.values().length];
    try {
      $SwitchMap$com$prisarel$antibot$CheckType[CheckType.FIRST.ordinal()] = indexOne;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$CheckType[CheckType.SECOND.ordinal()] = indexTwo;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$CheckType[CheckType.THIRD.ordinal()] = indexThree;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$CheckType[CheckType.FOURTH.ordinal()] = indexFour;
    } catch (NoSuchFieldError e) {}
  }
}
