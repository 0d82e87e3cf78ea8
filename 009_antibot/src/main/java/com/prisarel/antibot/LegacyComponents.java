/*
 * Converts between Adventure components and text written with section-sign legacy codes. The full
 * serializer also reads hex colors and turns URLs into links; the plain serializer is used for
 * output and whenever full is false.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyComponents {

    private static final LegacyComponentSerializer fullSerializer;
    private static final LegacyComponentSerializer plainSerializer;

    static {
        plainSerializer = LegacyComponentSerializer.legacySection();
        fullSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }

    public static TextComponent deserialize2(String str, boolean full) {
        // An empty string returns Component.empty() without going through either serializer.
        if (!str.isEmpty()) {
            return (full ? fullSerializer : plainSerializer).deserialize(str);
        }
        return Component.empty();
    }

    /**
     * This flag is 0, so deserialize3 always uses the plain serializer.
     */
    private static int useFullFlag = Integer.reverse(0);

    public static TextComponent deserialize3(String str) {
        return deserialize2(str, useFullFlag != 0);
    }

    public static String serialize(Component component) {
        // Serialization always uses the plain serializer, whichever serializer produced the
        // component.
        return plainSerializer.serialize(component);
    }
}
