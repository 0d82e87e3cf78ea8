package com.prisarel.antibot;

import java.util.Locale;

/**
 * The connection mode that a verification session keeps by ordinal in its settings and cache. Written from its
 * callers: the enum is missing from every part of the first commit.
 */
public enum ConnectionType2 {
    NONE,
    DEFAULT,
    MODE_ONE,
    MODE_TWO;

    public static ConnectionType2 fromOrdinal(int ordinal) {
        ConnectionType2[] modes = values();
        return ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : DEFAULT;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
