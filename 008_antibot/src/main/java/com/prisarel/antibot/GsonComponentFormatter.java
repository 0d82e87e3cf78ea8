/*
 * Turns legacy-formatted text into a JSON component string, using a Gson serializer that
 * downsamples colors.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class GsonComponentFormatter implements StringPacketFactory {
    private static int flag;
    private static GsonComponentSerializer serializer;

    static {
        // Sets LegacyTextConverter3's shared state, not this class's own fields.
        // Integer.reverse(0) is 0, so encodeText passes false to parseLegacy.
        LegacyTextConverter3.flag = Integer.reverse(0);
        LegacyTextConverter3.gsonSerializer = GsonComponentSerializer.builder().downsampleColors().build();
    }

    @Override
    public String encodeText(String text) {
        TextComponent component = LegacyTextFormatter2.parseLegacy(text, LegacyTextConverter3.flag != 0);
        return LegacyTextConverter3.gsonSerializer.serialize(component);

    }
}
