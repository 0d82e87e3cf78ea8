/*
 * Turns text with legacy section-sign codes into Adventure text components. It uses either a plain
 * serializer or one that also reads hex colours and turns URLs into links. The serializers and the
 * default flag are static fields on LegacyTextFormatter2, set by this class's static block.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyText {

    private static int hexFlag;
    private static LegacyComponentSerializer legacySerializer;

    static {
        // A rotation of 0 is 0, so the default flag is false and the one-argument parse uses the
        // plain serializer.
        LegacyTextFormatter2.extendedFlag = 0 >>> 147 | 0 << ~147 + 1;
        LegacyTextFormatter2.plainSerializer = LegacyComponentSerializer.legacySection();
        LegacyTextFormatter2.richSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }

    public static TextComponent parseLegacy(String text) {
        return LegacyTextFormatter2.parseLegacy(text, LegacyTextFormatter2.extendedFlag != 0);
    }

    public static TextComponent parseLegacy(String text, boolean color) {
        // Empty input returns Component.empty() without calling a serializer.
        if (!text.isEmpty()) {
            LegacyComponentSerializer serializer = color ? LegacyTextFormatter2.richSerializer : LegacyTextFormatter2.plainSerializer;
            return serializer.deserialize(text);
        } else {
            return Component.empty();
        }
    }
}
