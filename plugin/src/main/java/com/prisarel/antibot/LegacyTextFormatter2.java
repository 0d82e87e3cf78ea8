/*
 * Turns strings written with section-sign legacy formatting codes into Adventure text components.
 * It keeps two serializers: a plain one, and a second that also reads hex colors and turns URLs
 * into links. The one-argument overload picks between them from a static flag.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextFormatter2 {
   /**
    * Shifting zero either way gives zero, so the flag starts at 0 and parseLegacy(input) uses the
    * plain serializer.
    */
   static int extendedFlag = (0 >>> 147 | 0 << -147) & 1;
   static final LegacyComponentSerializer plainSerializer = LegacyComponentSerializer.legacySection();
   static final LegacyComponentSerializer richSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();

   public static TextComponent parseLegacy(String input) {
      boolean extended = extendedFlag != 0;
      return parseLegacy(input, extended);
   }

   public static TextComponent parseLegacy(String input, boolean extended) {
      // Empty input returns Component.empty() without touching a serializer. A null input throws
      // here, because isEmpty is called on it.
      if (!input.isEmpty()) {
         return (extended ? richSerializer : plainSerializer).deserialize(input);
      } else {
         return Component.empty();
      }
   }
}
