/*
 * Converts legacy section-sign formatted text into Adventure components and back. When hex is
 * true, parse uses a serializer that also reads hex colors and turns URLs into clickable links.
 * The one-argument parse reads that flag from hexEnabled, which starts at zero, so it uses the
 * plain serializer.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ChatComponents {
   private static final LegacyComponentSerializer sectionSerializer = LegacyComponentSerializer.legacySection();
   private static final LegacyComponentSerializer hexSerializer = LegacyComponentSerializer.legacySection()
      .toBuilder()
      .hexColors()
      .extractUrls()
      .build();
   private static int hexEnabled = 0 >>> 96 | 0 << -96 & ~0;

   public static TextComponent parse(String text, boolean hex) {
      // Empty text returns Component.empty() without running a serializer.
      return !text.isEmpty() ? (hex ? hexSerializer : sectionSerializer).deserialize(text) : Component.empty();
   }

   public static TextComponent parse(String text) {
      // Any non-zero hexEnabled selects the hex serializer.
      return parse(text, hexEnabled != 0);
   }

   public static String serialize(Component component) {
      // Serialization always uses the plain section serializer, whichever serializer parsed the
      // component.
      return sectionSerializer.serialize(component);
   }
}
