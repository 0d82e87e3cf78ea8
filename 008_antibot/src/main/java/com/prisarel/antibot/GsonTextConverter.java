/*
 * Encodes text for packets by parsing legacy formatting into an Adventure component and
 * serializing that component as JSON.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class GsonTextConverter implements StringPacketFactory {

    /**
     * Colours are reduced to the nearest named colour when serialized.
     */
    private static final GsonComponentSerializer gsonSerializer = GsonComponentSerializer.builder().downsampleColors().build();

    @Override
    public String encodeText(String text) {
        TextComponent component = LegacyTextFormatter2.parseLegacy(text, false);
        return gsonSerializer.serialize(component);
    }
}
