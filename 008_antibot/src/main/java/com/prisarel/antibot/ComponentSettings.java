package com.prisarel.antibot;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Holds one shared Gson component serializer, built once at class load with downsampleColors, and
 * a flag field set in the same static block.
 */
public class ComponentSettings implements StringPacketFactory {
    private static int defaultFlag;
    private static final GsonComponentSerializer serializer;

    static {
        defaultFlag = Integer.reverse(0);
        serializer = GsonComponentSerializer.builder().downsampleColors().build();
    }

}
