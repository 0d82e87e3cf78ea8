/*
 * Converts legacy color-code text to Adventure components and back, with hex colors enabled; URL
 * extraction is applied only when a caller asks for it.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextUtil {

    private static final LegacyComponentSerializer hexSerializer = LegacyComponentSerializer.builder().hexColors().build();
    private static final LegacyComponentSerializer hexUrlSerializer =
            LegacyComponentSerializer.builder().hexColors().extractUrls().build();
    /**
     * Integer.reverse(0) is 0, so the one-argument parse never extracts URLs.
     */
    private static int urlFlag = Integer.reverse(0);

    public static TextComponent parse(String message) {
        return parse(message, urlFlag != 0);
    }

    /**
     * An empty message yields Component.empty() without calling a serializer, and a null message
     * throws NullPointerException at isEmpty.
     */
    public static TextComponent parse(String message, boolean format) {
        if (!message.isEmpty()) {
            LegacyComponentSerializer serializer = format ? hexUrlSerializer : hexSerializer;
            return serializer.deserialize(message);
        }
        return Component.empty();
    }

    public static String serialize(Component component) {
        return hexSerializer.serialize(component);
    }
}
