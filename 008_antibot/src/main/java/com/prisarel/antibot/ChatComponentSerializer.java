/*
 * Turns legacy-formatted text into a JSON chat component string. LegacyTextFormatter2 parses the
 * text into a TextComponent, and one shared Gson serializer writes it out with colors downsampled.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class ChatComponentSerializer implements StringPacketFactory {

    private static int colorFlag;
    private static final GsonComponentSerializer gsonSerializer;

    static {
        // Integer.reverse(0) is 0, so encodeText always passes false to parseLegacy.
        ChatComponentSerializer.colorFlag = Integer.reverse(0);
        gsonSerializer = GsonComponentSerializer.builder().downsampleColors().build();
    }

    @Override
    public String encodeText(String text) {
        TextComponent component = LegacyTextFormatter2.parseLegacy(text, ChatComponentSerializer.colorFlag != 0);
        return ChatComponentSerializer.gsonSerializer.serialize(component);
    }
}
