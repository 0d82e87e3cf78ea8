/*
 * Converts between legacy section-sign strings and Adventure components using two shared
 * serializers: a plain one, and one that also reads hex colors and extracts URLs. deserialize
 * picks between them by a flag that defaults to plain.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Converts between legacy section strings and Adventure components.
 */
public class ChatText {

  private static final LegacyComponentSerializer hexSerializer;
  private static int hexDefault = 0;
  private static final LegacyComponentSerializer sectionSerializer = LegacyComponentSerializer.legacySection();

  public static String serializePlain(Component comp) {
    return sectionSerializer.serialize(comp);
  }

  public static TextComponent deserialize(String str, boolean hex) {
    // An empty string skips parsing and yields Component.empty(), while a null string throws from
    // isEmpty.
    if (!str.isEmpty()) {
      LegacyComponentSerializer serializer = hex ? hexSerializer : sectionSerializer;
      return serializer.deserialize(str);
    }
    return Component.empty();
  }

  public static TextComponent deserialize(String str) {
    // hexDefault is 0, so this overload uses the plain serializer.
    return deserialize(str, hexDefault != 0);
  }

  static {
    hexSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
  }
}
