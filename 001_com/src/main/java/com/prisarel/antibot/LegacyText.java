/*
 * Converts between Adventure text components and legacy section-sign formatted strings. Parsing
 * uses either a plain serializer or one that also reads hex colors and turns URLs into links,
 * while serializing always uses the plain one.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyText {
   private static final LegacyComponentSerializer plainSerializer = LegacyComponentSerializer.legacySection();
   private static final LegacyComponentSerializer hexSerializer;
   private static int decryptCache;

   static {
      // Integer.reverse(0) is 0, so parseLegacy always passes false and uses the plain serializer.
      decryptCache = Integer.reverse(0);
      hexSerializer = ((LegacyComponentSerializer.Builder)LegacyComponentSerializer.legacySection().toBuilder()).hexColors().extractUrls().build();
   }

   public static TextComponent parseLegacy(String text) {
      return parseLegacyWithHex(text, decryptCache != 0);
   }

   public static TextComponent parseLegacyWithHex(String text, boolean withHex) {
      // Empty input yields Component.empty() without invoking a serializer.
      if (!text.isEmpty()) {
         LegacyComponentSerializer deserializer = withHex ? hexSerializer : plainSerializer;
         return deserializer.deserialize(text);
      } else {
         return Component.empty();
      }
   }

   public static String serializeLegacy(Component component) {
      return plainSerializer.serialize(component);
   }
}
