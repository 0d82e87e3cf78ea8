/*
 * Turns a legacy-formatted string into an Adventure text component and serializes it to JSON
 * through a shared Gson serializer that downsamples colors.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class LegacyTextSerializer2 implements StringPacketFactory {

    private static int flag = 0;
    private final static GsonComponentSerializer gsonSerializer = GsonComponentSerializer.builder().downsampleColors().build();

    @Override
    public String encodeText(String str) {
        // While flag is 0, parseLegacy receives false as its second argument.
        TextComponent component = LegacyTextFormatter2.parseLegacy(str, flag != 0);
        return gsonSerializer.serialize(component);
    }

}
