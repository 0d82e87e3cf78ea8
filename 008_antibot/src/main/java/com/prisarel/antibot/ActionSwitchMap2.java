/*
 * Maps BotAction ordinals to case numbers: DECLINE gives 1, KICK gives 2, and any other constant
 * keeps 0.
 */
package com.prisarel.antibot;

// Lookup table for switch statements over BotAction
class ActionSwitchMap2 {
  static int[] actionCodes = new int[BotAction.values().length];
  
  static {
    try {
      actionCodes[BotAction.DECLINE.ordinal()] = 1;
    } catch (NoSuchFieldError error) {}
    
    try {
      actionCodes[BotAction.KICK.ordinal()] = 2;
    } catch (NoSuchFieldError error) {}
  }
}
