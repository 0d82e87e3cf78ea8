/*
 * Converts section-sign legacy strings into Adventure text components, choosing one of two
 * serializers by a boolean. The static block stores both serializers, and a zero flag, on
 * LegacyTextFormatter2 rather than on this class.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyComponentParser {
    static {
        // The rich serializer also reads hex color codes and turns URLs in the text into clickable
        // links. The plain serializer does neither.
        LegacyTextFormatter2.richSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
        LegacyTextFormatter2.plainSerializer = LegacyComponentSerializer.legacySection();
        LegacyTextFormatter2.extendedFlag = 0;
    }

    private static LegacyComponentSerializer legacySerializer;

    public static TextComponent parseLegacy(String input, boolean useExtendedParsing) {
        // An empty input returns Component.empty() without calling either serializer.
        if (!input.isEmpty()) {
            return (useExtendedParsing ? LegacyTextFormatter2.richSerializer : LegacyTextFormatter2.plainSerializer).deserialize(input);
        }
        return Component.empty();
    }
}
