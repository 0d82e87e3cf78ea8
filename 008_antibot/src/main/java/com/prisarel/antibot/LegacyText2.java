/*
 * Turns legacy section-sign text into Adventure components, using either a plain serializer or one
 * adding hex colors and URL extraction, both set in TextSerializers by the static block.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyText2 {

    private static int colorFlag;
    private static final LegacyComponentSerializer plainSerializer = LegacyComponentSerializer.legacySection();
    private static final LegacyComponentSerializer hexSerializer = plainSerializer.toBuilder()
            .hexColors()
            .extractUrls()
            .build();
    static {
        // Both shifts act on zero, so extendedFlag is 0 and the one-argument toComponent passes
        // false.
        TextSerializers.extendedFlag = 0 >>> 147 | 0 << ~147 + 1;
        TextSerializers.plainSerializer = LegacyComponentSerializer.legacySection();
        TextSerializers.richSerializer = LegacyComponentSerializer.legacySection()
                .toBuilder()
                .hexColors()
                .extractUrls()
                .build();
    }
    public static TextComponent toComponent(String s) {
        return TextSerializers.parseLegacy(s, TextSerializers.extendedFlag != ((short) 0));
    }
    public static TextComponent toComponent(String s, boolean z) {
        // An empty string yields Component.empty() without using either serializer.
        return !s.isEmpty() ? (z ? TextSerializers.richSerializer : TextSerializers.plainSerializer).deserialize(s) : Component.empty();
    }
}
