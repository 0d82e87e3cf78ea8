/*
 * Turns legacy-formatted chat strings into Adventure text components. Two paths exist: parse hands
 * the whole job to LegacyTextFormatter2, passing true when its extendedFlag is non-zero, while
 * parseLegacy does the work here using that class's serializers.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ChatComponents {
    private static int legacyFlag;
    private static LegacyComponentSerializer ampersandSerializer;
    private static LegacyComponentSerializer sectionSerializer;

    public static TextComponent parse(String message) {
        return LegacyTextFormatter2.parseLegacy(message, LegacyTextFormatter2.extendedFlag != 0);
    }

    public static TextComponent parseLegacy(String message, boolean ampersandOnly) {
        // Returns early for an empty string, so no serializer is chosen; a null message throws
        // NullPointerException at this call.
        if (message.isEmpty()) {
            return Component.empty();
        }
        // True selects richSerializer and false selects plainSerializer.
        LegacyComponentSerializer serializer = (ampersandOnly
                ? LegacyTextFormatter2.richSerializer
                : LegacyTextFormatter2.plainSerializer);
        return serializer.deserialize(message);
    }
}
