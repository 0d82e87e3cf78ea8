/*
 * Turns legacy-formatted text into an Adventure TextComponent, using the ampersand or section-sign
 * serializer from Serializers as the flag selects. Empty input returns Component.empty() without
 * parsing.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class TextUtils {

    private static int state;
    private static LegacyComponentSerializer sectionSerializer;
    private static LegacyComponentSerializer ampersandSerializer;

    public static TextComponent deserialize2(String text, boolean ampersand) {
        if (text.isEmpty()) {
            return Component.empty();
        }
        return (ampersand ? Serializers.ampersand : Serializers.section).deserialize(text);
    }
}
