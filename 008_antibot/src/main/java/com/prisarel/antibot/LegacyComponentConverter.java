/*
 * Converts legacy-formatted text into a JSON chat component string by parsing it with
 * LegacyTextFormatter2 and then serializing the result.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class LegacyComponentConverter implements StringPacketFactory {

    /**
     * downsampleColors makes the shared serializer reduce colors to the named legacy set.
     */
    private static final GsonComponentSerializer gsonSerializer = GsonComponentSerializer.builder()
            .downsampleColors()
            .build();
    private static int legacyFlag;


    static {
        // Integer.reverse(0) is 0, so encodeText passes false here.
        LegacyTextConverter3.flag = Integer.reverse(0);
    }

    @Override
    public String encodeText(String text) {
        TextComponent component = LegacyTextFormatter2.parseLegacy(text, LegacyTextConverter3.flag != 0);
        return gsonSerializer.serialize(component);
    }
}
