/*
 * Holds two section-sign legacy serializers, one plain and one that also reads hex colors and
 * extracts URLs. parse hands text to deserialize with the result of a flag test.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextParser2 {

    private static final LegacyComponentSerializer legacySerializer;
    private static final LegacyComponentSerializer hexSerializer;

    static {
        // Assigning before the declaration is legal, and since the field has no initializer this
        // value stands.
        flags = 0;
        legacySerializer = LegacyComponentSerializer.legacySection();
        hexSerializer = LegacyComponentSerializer.legacySection()
                .toBuilder()
                .hexColors()
                .extractUrls()
                .build();
    }

    private static int flags;

    public static TextComponent parse(String text) {
        return deserialize(text, flags != 0);
    }
}
