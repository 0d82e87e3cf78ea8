/*
 * Turns legacy-formatted text into a JSON chat string using the Adventure Gson component
 * serializer.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class ComponentJsonSerializer implements StringPacketFactory {

    private static int counter;
    private static GsonComponentSerializer serializer;

    @Override
    public String encodeText(String text) {
        // The parse flag is true whenever LegacyTextConverter3.flag is nonzero, and the serializer
        // used is the one LegacyTextConverter3 holds.
        TextComponent component = LegacyTextFormatter2.parseLegacy(text, LegacyTextConverter3.flag != 0);
        return LegacyTextConverter3.gsonSerializer.serialize(component);
    }
}
