/*
 * Maps ColorMode ordinals to case numbers: COLOR_CHAR gives 1, ALT_COLOR_CHAR gives 2, and any
 * other constant keeps 0.
 */
package com.prisarel.antibot;

// Lookup table for switch statements over ColorMode
class ColorSwitchMap {
  static int[] colorCodes = new int[ColorMode.values().length];

  static {
    try {
      colorCodes[ColorMode.COLOR_CHAR.ordinal()] = 1;
    } catch (NoSuchFieldError error) {}

    try {
      colorCodes[ColorMode.ALT_COLOR_CHAR.ordinal()] = 2;
    } catch (NoSuchFieldError error) {}
  }
}
