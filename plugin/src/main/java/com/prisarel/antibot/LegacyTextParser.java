/*
 * Converts section-sign legacy strings into Adventure text components. When the caller says hex is
 * supported, it picks a serializer that also reads hex colours and extracts URLs; otherwise it
 * uses the plain section serializer set up in the static block.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextParser {
    private static LegacyComponentSerializer legacySerializer;

    private static final LegacyComponentSerializer hexSerializer
        = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();

    public static TextComponent parseLegacy(String text, boolean supportsHex) {
        // Empty input skips both serializers and returns the empty component.
        if (!text.isEmpty()) {
            LegacyComponentSerializer deserializer = supportsHex ? hexSerializer : legacySerializer;

            return deserializer.deserialize(text);
        } else {
            return Component.empty();
        }
    }

    static {
        legacySerializer = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection();
    }
}
