/*
 * Turns legacy section-sign formatted strings into Adventure text components. It picks either a
 * plain serializer or one that also reads hex colors and turns URLs into clickable parts.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextUtil2 {

    private static int hexEnabled;
    private static final LegacyComponentSerializer plainSerializer;

    private static final LegacyComponentSerializer hexSerializer;

    static {
        // Nothing in this class changes the flag after this point, so the one-argument
        // parseLegacyText uses the plain serializer.
        hexEnabled = 0;
        plainSerializer = LegacyComponentSerializer.legacySection();
        hexSerializer = LegacyComponentSerializer.legacySection().toBuilder()
                .hexColors().extractUrls().build();
    }

    public static TextComponent parseLegacyText(String text) {
        return parseLegacyText(text, hexEnabled != 0);
    }

    public static TextComponent parseLegacyText(String text, boolean hexEnabled) {
        // Empty input returns Component.empty() before any serializer runs; null text throws
        // NullPointerException here.
        if (text.isEmpty()) {
            return Component.empty();
        }
        LegacyComponentSerializer serializer = hexEnabled ? hexSerializer : plainSerializer;
        return serializer.deserialize(text);
    }
}
