/*
 * Turns section-sign formatted legacy text into Adventure components, using either a plain
 * serializer or one that also parses hex colors and URLs. toComponent picks between them by a
 * static flag.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Converts legacy section-formatted text into Adventure components.
 */
public class LegacyTextFormatter {

    /**
     * A nonzero value makes toComponent use the rich serializer. It is private and is only set, to
     * zero, at class load, so toComponent uses the plain one.
     */
    private static int extendedFlag;
    private static final LegacyComponentSerializer plainSerializer;
    private static final LegacyComponentSerializer richSerializer;

    static {
        extendedFlag = 0;
        plainSerializer = LegacyComponentSerializer.legacySection();
        richSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }
    
    public static TextComponent toComponent(String value) {
        return toComponentFormatted(value, (extendedFlag != 0));
    }

    public static TextComponent toComponentFormatted(String value, boolean rich) {
        // Empty input returns Component.empty() without calling a serializer.
        if (!value.isEmpty()) {
            LegacyComponentSerializer serializer = rich ? richSerializer : plainSerializer;
            return serializer.deserialize(value);
        }
        return Component.empty();
    }

}
