/*
 * Class initialization sets LegacyTextConverter3's flag to 0 and gives it a Gson component
 * serializer that downsamples RGB colors to the named palette.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class SerializerHolder implements StringPacketFactory {

    private static GsonComponentSerializer serializer;

    static {
        LegacyTextConverter3.flag = Integer.reverse(0);

        LegacyTextConverter3.gsonSerializer = GsonComponentSerializer.builder()
                .downsampleColors()
                .build();
    }
}
