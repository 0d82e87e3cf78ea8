/*
 * Converts legacy-formatted text to JSON through the shared LegacyTextConverter3 flag and
 * serializer. This class never assigns them; in the code shown, GsonComponentFormatter's static
 * initializer sets them.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class GsonTextSerializer implements StringPacketFactory {
    private static int flag;
    private static GsonComponentSerializer serializer;

    @Override
    public String encodeText(String text) {
        TextComponent component = LegacyTextFormatter2.parseLegacy(text, LegacyTextConverter3.flag != 0);
        return LegacyTextConverter3.gsonSerializer.serialize(component);

    }
}
