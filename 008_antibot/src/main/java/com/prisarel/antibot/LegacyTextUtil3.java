package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextUtil3 {

    private static int useSectionSign;
    private static LegacyComponentSerializer plainSerializer;
    private static LegacyComponentSerializer ampersandSerializer;

    public static TextComponent toComponent(String text) {
        return TextSerializers.parseLegacy(text, TextSerializers.extendedFlag != 0);
    }

    public static TextComponent toComponent(String text, boolean rich) {
        if (!text.isEmpty()) {
            return (rich ? TextSerializers.richSerializer
                    : TextSerializers.plainSerializer).deserialize(text);
        }
        return Component.empty();
    }
}
