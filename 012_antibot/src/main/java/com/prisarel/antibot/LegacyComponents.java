/*
 * Converts between Adventure text components and legacy section-sign strings with hex colors
 * enabled. Both serializers are built once when the class loads; the second one also turns URLs
 * into clickable links when deserializing.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyComponents {
	
    private static final LegacyComponentSerializer serializer;
    /**
     * Integer.reverse(0) is 0, so deserialize3 always passes false and never extracts URLs.
     */
    private static int flag = Integer.reverse(0);
    private static final LegacyComponentSerializer urlSerializer;
	
    static {
        serializer = ((LegacyComponentSerializer.Builder) LegacyComponentSerializer.legacySection().toBuilder()).hexColors().build();
        urlSerializer = ((LegacyComponentSerializer.Builder) LegacyComponentSerializer.legacySection().toBuilder()).hexColors().extractUrls().build();
    }
	
    public static String serialize(Component component) {
        return serializer.serialize(component);
    }

    public static TextComponent deserialize2(String legacyText, boolean extractUrls) {
        // An empty string returns Component.empty() without calling either serializer.
        if (!legacyText.isEmpty())
            return ((extractUrls ? urlSerializer : serializer)).deserialize(legacyText);

        return Component.empty();
    }

    public static TextComponent deserialize3(String message) {
        return deserialize2(message, flag != 0);
    }
	
}
