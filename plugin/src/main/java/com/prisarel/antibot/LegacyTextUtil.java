/*
 * Converts section-coded legacy text to an Adventure TextComponent through LegacyTextFormatter,
 * passing it whether the static flags field is non-zero.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class LegacyTextUtil {

    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();
    /**
     * Unlike the plain serializer, this one also reads hex colour codes and makes URLs clickable.
     */
    private static final LegacyComponentSerializer extendedSerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().extractUrls().build();

    /**
     * Rotating 0 by any count gives 0, so flags starts at 0 and toComponent passes false.
     */
    private static int flags = 0 >>> 147 | 0 << ~147 + 1;

    public static TextComponent toComponent(String input) {
        return LegacyTextFormatter.toComponentFormatted(input, flags != 0);
    }

}
