/*
 * Holds two lookup tables that turn CheckType and State ordinals into fixed case numbers. Both are
 * filled once in the static initializer, and any constant not listed keeps the default 0.
 */
package com.prisarel.antibot;

// Lookup tables for switch statements over CheckType and State
class EnumSwitchMap {
  /**
   * Assigned in the static block after typeOrdinals is filled.
   */
  static int[] stateOrdinals;
  
  static int[] typeOrdinals = new int[CheckType.values().length];
  
  static {
    // Each entry has its own try, so a NoSuchFieldError for a constant missing at run time skips
    // only that entry.
    try {
      typeOrdinals[CheckType.SLOW_JOINS.ordinal()] = 1;
    } catch (NoSuchFieldError error) {}
    
    try {
      typeOrdinals[CheckType.FAST_JOINS.ordinal()] = 2;
    } catch (NoSuchFieldError error) {}
    
    try {
      typeOrdinals[CheckType.INSTANT_PING_SUCCESSION.ordinal()] = 3;
    } catch (NoSuchFieldError error) {}
    
    // Sized by State.values(), so every State ordinal has a slot.
    stateOrdinals = new int[State.values().length];
    
    try {
      stateOrdinals[State.INSTANT_CONNECTION_SUCCESSION.ordinal()] = 1;
    } catch (NoSuchFieldError error) {}
    
    try {
      stateOrdinals[State.CONNECTIONS_PER_SECOND.ordinal()] = 2;
    } catch (NoSuchFieldError error) {}
    
    try {
      stateOrdinals[State.OFF.ordinal()] = 3;
    } catch (NoSuchFieldError error) {}
    
    try {
      // Example: STABLE always reads 4 whatever its ordinal is, because the number comes from this
      // block and not from the enum's declaration order.
      stateOrdinals[State.STABLE.ordinal()] = 4;
    } catch (NoSuchFieldError error) {}
    
    try {
      stateOrdinals[State.MEDIUM.ordinal()] = 5;
    } catch (NoSuchFieldError error) {}
    
    try {
      stateOrdinals[State.UNSTABLE.ordinal()] = 6;
    } catch (NoSuchFieldError error) {}
    
    try {
      stateOrdinals[State.CRITICAL.ordinal()] = 7;
    } catch (NoSuchFieldError error) {}
  }
}
