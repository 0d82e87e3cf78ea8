/*
 * Converts between Adventure components and legacy section-sign text, using one plain converter
 * and one that also reads hex colors and URLs. Both converters are built once in the static block
 * and shared by the static methods.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ChatComponents {

    private static final LegacyComponentSerializer extendedSerializer;
    private static final LegacyComponentSerializer serializer;
    /**
     * The expression evaluates to 0, so deserializeDefault picks the plain serializer.
     */
    private static int extendedFlag = (0 >>> 162 | 0 << ~162 + 1) & ~0;

    public static String serialize(Component component) {
        return serializer.serialize(component);
    }

    public static TextComponent deserialize(String raw, boolean extended) {
        // An empty input returns Component.empty() without calling either serializer.
        return raw.isEmpty() ? Component.empty() : (extended ? extendedSerializer : serializer).deserialize(raw);
    }

    public static TextComponent deserializeDefault(String raw) {
        return deserialize(raw, extendedFlag != 0);
    }

    static {
        serializer = LegacyComponentSerializer.legacySection();
        extendedSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }
}
