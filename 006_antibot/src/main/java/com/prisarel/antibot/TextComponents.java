/*
 * Converts between section-sign legacy text and Adventure components. There are two serializers: a
 * plain one, and a rich one that also reads hex colors and extracts URLs.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class TextComponents {
   private static int PluginHolder = 0 >>> 225 | 0 << -225;
   /**
    * Starts from the legacy-section serializer and adds hex color and URL handling.
    */
   private static final LegacyComponentSerializer richSerializer = ((LegacyComponentSerializer.Builder)LegacyComponentSerializer.legacySection()
         .toBuilder())
      .hexColors()
      .extractUrls()
      .build();
   private static final LegacyComponentSerializer plainSerializer = LegacyComponentSerializer.legacySection();

   public static TextComponent deserialize(String text, boolean rich) {
      // Empty input returns Component.empty() without being parsed.
      return !text.isEmpty() ? (rich ? richSerializer : plainSerializer).deserialize(text) : Component.empty();
   }

   public static TextComponent deserializeDefault(String text) {
      // Chooses the rich serializer only when PluginHolder is nonzero.
      return deserialize(text, PluginHolder != 0);
   }

   public static String serialize(Component component) {
      // Output always uses the plain serializer, whichever one parsed the text.
      return plainSerializer.serialize(component);
   }
}
