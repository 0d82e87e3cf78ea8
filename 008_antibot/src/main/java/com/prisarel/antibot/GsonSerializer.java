/*
 * Encodes text as Adventure JSON: LegacyTextFormatter builds a component, and a static Gson
 * serializer writes it.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class GsonSerializer implements StringPacketFactory {

    private static int flags;
    private static GsonComponentSerializer gsonSerializer;

    public GsonSerializer() {
    }

    @Override
    public String encodeText(String input) {
        // An int left at its default 0 yields false here; any non-zero value yields true.
        TextComponent component = LegacyTextFormatter.toComponentFormatted(input, flags != 0);
        return gsonSerializer.serialize(component);
    }

}
