/*
 * Turns legacy-formatted text into a JSON component string. LegacyTextFormatter2 parses the text,
 * then one shared Gson serializer writes it out.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class GsonTextFormatter implements StringPacketFactory {

    /**
     * Built once and reused by every call; downsampleColors makes it write hex colors as the
     * nearest named colors.
     */
    private static final GsonComponentSerializer serializer
        = GsonComponentSerializer.builder().downsampleColors().build();

    @Override
    public String encodeText(String text) {
        TextComponent component = LegacyTextFormatter2.parseLegacy(text, false);
        return serializer.serialize(component);
    }
}
