/*
 * Converts between Adventure components and legacy section-sign strings. Both serializers are
 * built once when the class loads. The hex variant also reads hex colours and turns URLs into
 * clickable links. parseLegacy picks the serializer from hexEnabled, where 0 means the plain one.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyText {

    private static final LegacyComponentSerializer sectionSerializer;
    private static final LegacyComponentSerializer hexSerializer;
    private static int hexEnabled = 0x0;
    static {
        sectionSerializer = LegacyComponentSerializer.legacySection();
        hexSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }

    public static TextComponent parseLegacy(String str) {
        return parseLegacyMode(str, hexEnabled != 0);
    }

    public static String serializeLegacy(Component c) {
        return sectionSerializer.serialize(c);
    }

    public static TextComponent parseLegacyMode(String str, boolean hex) {
        // An empty string returns Component.empty() directly instead of going through a
        // serializer.
        if (!str.isEmpty()) {
            return (hex ? hexSerializer : sectionSerializer).deserialize(str);
        } else {
            return Component.empty();
        }
    }
}
