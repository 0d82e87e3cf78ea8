/*
 * Turns section-sign legacy text with hex colours into Adventure components and back, with an
 * option to make URLs clickable. Both serializers are built once in the static block, and a flag
 * chooses which one parseLegacy uses.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class MessageFormatter {

    private static final LegacyComponentSerializer colorSerializer;
    private static final LegacyComponentSerializer linkSerializer;
    /**
     * Non-zero means parseLegacy uses linkSerializer.
     */
    private static int linksEnabled;

    public static TextComponent parseLegacy(String str) {
        // linksEnabled starts at 0, so by default this passes false and parses colours only.
        boolean bl = linksEnabled != 0;
        return parseLegacyWithLinks(str, bl);
    }

    /**
     * Uses the colour-only serializer, so any links in the component are not written out.
     */
    public static String toLegacy(Component component) {
        return colorSerializer.serialize(component);
    }

    public static TextComponent parseLegacyWithLinks(String str, boolean useLinks) {
        // An empty string returns Component.empty() instead of going through a serializer.
        if (!str.isEmpty()) {
            return (useLinks ? linkSerializer : colorSerializer).deserialize(str);
        } else {
            return Component.empty();
        }
    }

    static {
        // Integer.reverse(0) is 0, so links start disabled.
        linksEnabled = Integer.reverse(0);
        colorSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
        linkSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();
    }

}
