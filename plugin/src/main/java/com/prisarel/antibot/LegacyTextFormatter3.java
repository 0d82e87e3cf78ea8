/*
 * Converts legacy section-sign formatted text into Adventure TextComponents using one of two
 * shared serializers built once in the static initializer. The plain serializer reads only
 * section-sign codes. The rich one also reads hex colors and turns URLs into link components. The
 * one-argument format picks between them through extractFlag.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextFormatter3 {

    private static int extractFlag;
    private static final LegacyComponentSerializer plainSerializer;
    private static final LegacyComponentSerializer richSerializer;

    static {
        // Zero shifted either way stays 0, so format(String) always uses the plain serializer.
        extractFlag = 0 >>> 147 | 0 << ~147 + 1;
        plainSerializer = LegacyComponentSerializer.legacySection();
        richSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }

    public static TextComponent format(String string) {
        return LegacyTextFormatter3.format(string, extractFlag != 0);
    }

    public static TextComponent format(String string, boolean bl) {
        // Empty input returns Component.empty() without deserializing; a null string throws
        // NullPointerException here.
        if (!string.isEmpty()) {
            return (bl ? richSerializer : plainSerializer).deserialize(string);
        }
        return Component.empty();
    }
}
