/*
 * Converts legacy-formatted text into Adventure text components, using one of two serializers held
 * by LegacyTextFormatter2.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextFormatter4 {
  private static int flag;
  private static LegacyComponentSerializer plainSerializer;
  private static LegacyComponentSerializer richSerializer;

  public static TextComponent format(String text) {
    // The one-argument form parses richly whenever extendedFlag is non-zero.
    return LegacyTextFormatter2.parseLegacy(text, LegacyTextFormatter2.extendedFlag != 0);
  }

  public static TextComponent format(String text, boolean rich) {
    // Empty text returns Component.empty() without touching a serializer, and null text throws
    // NullPointerException.
    return !text.isEmpty() ? (rich ? LegacyTextFormatter2.richSerializer : LegacyTextFormatter2.plainSerializer).deserialize(text) : Component.empty();
  }
}
