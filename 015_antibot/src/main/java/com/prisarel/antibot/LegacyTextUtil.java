/*
 * Converts Adventure components to and from legacy section-sign strings with hex colors, using two
 * shared serializers built once. The two differ only in whether URLs found in deserialized text
 * become clickable.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextUtil {

    private static final LegacyComponentSerializer legacySerializer =
            ((LegacyComponentSerializer.Builder) LegacyComponentSerializer.legacySection().toBuilder())
                    .hexColors()
                    .build();
    private static final LegacyComponentSerializer urlSerializer =
            ((LegacyComponentSerializer.Builder) LegacyComponentSerializer.legacySection().toBuilder())
                    .hexColors()
                    .extractUrls()
                    .build();
    /**
     * Integer.reverse(0) is 0, so the one-argument deserialize does not extract URLs.
     */
    private static int extractUrlsByDefault = Integer.reverse(0);

    public static String serialize(Component component) {
        // Output always uses the serializer without URL extraction.
        return legacySerializer.serialize(component);
    }

    public static TextComponent deserialize(String text) {
        return deserialize(text, extractUrlsByDefault != 0);
    }

    public static TextComponent deserialize(String text, boolean extractUrls) {
        // An empty string returns Component.empty() without parsing, and a null text throws
        // NullPointerException from isEmpty.
        return !text.isEmpty() ? (extractUrls ? urlSerializer : legacySerializer).deserialize(text) : Component.empty();
    }
}
