/*
 * Converts section-sign formatted legacy strings to and from Adventure text components with hex
 * colour support; two serializers built once in the static block are shared by all three methods.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextUtil {

    /**
     * Shifting zero gives zero, so deserializeLegacyDefault passes false and uses hexSerializer
     * unless this field is changed.
     */
    private static int defaultFlag = 0 >>> 14 | 0 << ~14 + 1;

    private static final LegacyComponentSerializer urlExtractingSerializer;

    private static final LegacyComponentSerializer hexSerializer;

    static {
        hexSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
        urlExtractingSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }

    public static TextComponent deserializeLegacy(final String text, final boolean extractUrls) {
        // Empty input returns Component.empty() without calling either serializer.
        if (!text.isEmpty()) {
            return (extractUrls ? urlExtractingSerializer : hexSerializer).deserialize(text);
        }
        return Component.empty();
    }

    public static TextComponent deserializeLegacyDefault(final String text) {
        return deserializeLegacy(text, defaultFlag != 0);
    }

    public static String serializeLegacy(final Component text) {
        return hexSerializer.serialize(text);
    }
}
