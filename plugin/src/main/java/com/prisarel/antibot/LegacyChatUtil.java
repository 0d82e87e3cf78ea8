/*
 * Turns section-coded legacy text into Adventure components, choosing one of two prebuilt
 * serializers.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyChatUtil {

    /**
     * Always false, so parseLegacy uses the plain serializer.
     */
    private static final boolean HEX_ENABLED = false;
    private static final LegacyComponentSerializer plainSerializer = LegacyComponentSerializer.legacySection();
    /**
     * Also parses hex colors and turns URLs into clickable parts.
     */
    private static final LegacyComponentSerializer richSerializer = LegacyComponentSerializer.legacySection().toBuilder()
            .hexColors()
            .extractUrls()
            .build();

    public static TextComponent parseLegacy(String text) {
        return parseLegacyWithHex(text, HEX_ENABLED);
    }

    public static TextComponent parseLegacyWithHex(String text, boolean hasHex) {
        // A null text throws NullPointerException here, and an empty one yields an empty
        // component.
        if (!text.isEmpty()) {
            LegacyComponentSerializer serializer = hasHex ? richSerializer : plainSerializer;
            return serializer.deserialize(text);
        }
        return Component.empty();
    }
}
