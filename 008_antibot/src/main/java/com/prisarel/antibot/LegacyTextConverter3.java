/*
 * Turns legacy-formatted text into a JSON component string: LegacyTextFormatter2 parses it, and a
 * Gson serializer that downsamples colours writes it.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class LegacyTextConverter3 implements StringPacketFactory {

    /**
     * Integer.reverse(0) is 0, so parseLegacy gets false unless flag is reassigned.
     */
    static int flag = Integer.reverse(0);
    static final GsonComponentSerializer gsonSerializer = GsonComponentSerializer.builder().downsampleColors().build();

    @Override
    public String encodeText(String text) {
        TextComponent component = LegacyTextFormatter2.parseLegacy(text, flag != 0);
        return gsonSerializer.serialize(component);
    }
}
