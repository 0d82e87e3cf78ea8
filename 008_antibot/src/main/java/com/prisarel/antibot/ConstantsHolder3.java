/*
 * Fills StateSwitchMap's five case codes and its table that maps each ClientState ordinal to a
 * code, in one static initializer that runs when the class first loads.
 */
package com.prisarel.antibot;

class ConstantsHolder3 {
  private static int maskA;
  private static int maskC;
  private static int maskD;
  private static int maskE;
  
  static {
    // Case labels 1 to 5, written as bit rotations
    StateSwitchMap.idleCode = (0x2000000 >>> 89 | 0x2000000 << 0 - 89) & ~0;
    StateSwitchMap.loginCode = 0x8000000 >>> 218 | 0x8000000 << 0 - 218;
    StateSwitchMap.pendingCode = (0x1800000 >>> 183 | 0x1800000 << 0 - 183) & ~0;
    StateSwitchMap.kickCode = 0x1000 >>> 106 | 0x1000 << 0 - 106;
    StateSwitchMap.doneCode = (0x5 >>> 192 | 0x5 << 0 - 192) & ~0;
    // Sized by the enum's constant count and indexed by ordinal; a slot that is never set stays 0
    // and matches no case label.
    StateSwitchMap.$SwitchMap$com$prisarel$antibot$ClientState = new int[ClientState.values().length];
    try {
      // Each store has its own try, so a NoSuchFieldError for one absent constant leaves only that
      // slot at 0.
      StateSwitchMap.$SwitchMap$com$prisarel$antibot$ClientState[ClientState.IDLE.ordinal()] = StateSwitchMap.idleCode;
    } catch (NoSuchFieldError e) {}
    try {
      StateSwitchMap.$SwitchMap$com$prisarel$antibot$ClientState[ClientState.LOGIN.ordinal()] = StateSwitchMap.loginCode;
    } catch (NoSuchFieldError e) {}
    try {
      StateSwitchMap.$SwitchMap$com$prisarel$antibot$ClientState[ClientState.PENDING.ordinal()] = StateSwitchMap.pendingCode;
    } catch (NoSuchFieldError e) {}
    try {
      StateSwitchMap.$SwitchMap$com$prisarel$antibot$ClientState[ClientState.KICK.ordinal()] = StateSwitchMap.kickCode;
    } catch (NoSuchFieldError e) {}
    try {
      StateSwitchMap.$SwitchMap$com$prisarel$antibot$ClientState[ClientState.DONE.ordinal()] = StateSwitchMap.doneCode;
    } catch (NoSuchFieldError e) {}
  }
}
