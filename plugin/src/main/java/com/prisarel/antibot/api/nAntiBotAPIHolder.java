package com.prisarel.antibot.api;

/**
 * Holds the {@link nAntiBotAPI} instance that the plugin registers when it starts.
 */
public final class nAntiBotAPIHolder {

    private static volatile nAntiBotAPI api;

    private nAntiBotAPIHolder() {
    }

    public static void init(nAntiBotAPI instance) {
        api = instance;
    }

    public static nAntiBotAPI get() {
        return api;
    }
}
