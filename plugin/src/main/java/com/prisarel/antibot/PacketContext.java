package com.prisarel.antibot;

/**
 * The client protocol versions a packet is read and written for, oldest first: the packets compare
 * the version of their connection with the one a field or format first appeared in.
 */
public enum PacketContext {
    V1_8,
    V1_9,
    V1_11,
    V1_12_2,
    V1_14,
    V1_15,
    V1_16,
    V1_16_1,
    V1_16_2,
    V1_18,
    V1_18_2,
    V1_19,
    V1_19_1;

    /** The oldest version the captcha maps are built for. */
    public static final PacketContext BASELINE = V1_8;
    /** Before this version the title actions lacked one, so the later ones were one lower. */
    public static final PacketContext ORDINAL_SHIFT = V1_11;
    /** Keep-alive ids are longs from here on, var-ints before. */
    public static final PacketContext LONG_VALUE = V1_12_2;

    public boolean isAtLeast(PacketContext other) {
        return compareTo(other) >= 0;
    }

    public boolean isAtMost(PacketContext other) {
        return compareTo(other) <= 0;
    }

    public boolean isAfter(PacketContext other) {
        return compareTo(other) > 0;
    }

    public boolean isBefore(PacketContext other) {
        return compareTo(other) < 0;
    }

    /** Whether this version has the feature that first appeared in the given one. */
    public boolean supports(PacketContext since) {
        return isAtLeast(since);
    }
}
