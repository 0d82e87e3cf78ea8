/*
 * Converts section-sign formatted strings into Adventure text components. The static block sets up
 * two serializers in LegacyTextFormatter2: a plain one and one that also reads hex colours and
 * turns URLs into links.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ComponentUtil {

    static {
        LegacyTextFormatter2.extendedFlag = 0;
        LegacyTextFormatter2.plainSerializer = LegacyComponentSerializer.legacySection();
        LegacyTextFormatter2.richSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }

    private static int flags = 0;
    private static LegacyComponentSerializer legacySerializer;
    private static LegacyComponentSerializer hexUrlSerializer;
    public static TextComponent toComponent(String text) {
        // extendedFlag is set to 0 by the static block, so unless it is changed elsewhere this
        // passes false.
        return LegacyTextFormatter2.parseLegacy(text, LegacyTextFormatter2.extendedFlag != 0);
    }

    public static TextComponent toComponentWithHex(String text, boolean extractHexUrls) {
        if (!text.isEmpty()) {
            // true selects the serializer built with hexColors and extractUrls, and false selects
            // the plain one.
            return (extractHexUrls ? LegacyTextFormatter2.richSerializer : LegacyTextFormatter2.plainSerializer).deserialize(text);
        }
        return Component.empty();
    }
}
