package com.prisarel.antibot;

class StateSwitchMap {
  static final int[] $SwitchMap$com$prisarel$antibot$State;
  private static int secondStateIndex;
  private static int firstStateIndex = Integer.reverse(Integer.MIN_VALUE);

  static {
    secondStateIndex = Integer.reverse(0x40000000);
    $SwitchMap$com$prisarel$antibot$State = new int[State.values().length];
    try {
      $SwitchMap$com$prisarel$antibot$State[State.FIRST.ordinal()] = firstStateIndex;
    } catch (NoSuchFieldError e) {
      // ignored when the constant is missing at runtime
    }
    try {
      $SwitchMap$com$prisarel$antibot$State[State.SECOND.ordinal()] = secondStateIndex;
    } catch (NoSuchFieldError e) {
      // ignored when the constant is missing at runtime
    }
  }
}
