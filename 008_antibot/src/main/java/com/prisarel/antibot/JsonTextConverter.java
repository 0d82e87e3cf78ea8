/*
 * Turns legacy formatted text into a JSON component string by parsing it into a text component and
 * serializing it with LegacyTextConverter3's Gson serializer.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Converts legacy formatted text to a JSON component string.
 */
public class JsonTextConverter implements StringPacketFactory {

    private static GsonComponentSerializer serializer;

    @Override
    public String encodeText(String text) {
        // The parser's second argument is true only when LegacyTextConverter3.flag is nonzero.
        TextComponent component = LegacyTextFormatter2.parseLegacy(text,
            LegacyTextConverter3.flag != 0);
        return (String) LegacyTextConverter3.gsonSerializer.serialize(component);
    }

}
