/*
 * Turns legacy-formatted text into a JSON component string. The input is parsed by
 * LegacyTextFormatter2.parseLegacy, and the resulting component is serialized by a single Gson
 * serializer built once in the static block.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class GsonTextSerializer2 implements StringPacketFactory {
    static {
        // With downsampleColors, the serializer reduces hex colors to the nearest named color in
        // its output.
        gsonSerializer = GsonComponentSerializer.builder().downsampleColors().build();
        GsonTextSerializer2.colorFlag = 0;
    }

    private static final GsonComponentSerializer gsonSerializer;
    private static int colorFlag;

    @Override
    public String encodeText(String input) {
        // colorFlag is private and only ever set to 0, so this call always passes false.
        TextComponent component = LegacyTextFormatter2.parseLegacy(input, GsonTextSerializer2.colorFlag != 0);
        return GsonTextSerializer2.gsonSerializer.serialize(component);
    }

}
