/*
 * Holds two numeric limits set once when the class loads.
 */
package com.prisarel.antibot;

public class ProtocolLimits {
    public static final int BUFFER_LIMIT;
    private static int bufferLimitRaw;
    public static final int CHANNEL_LIMIT;
    private static int channelLimitRaw;

    static {
        bufferLimitRaw = 5;
        channelLimitRaw = 35454;

        // Assigned in the static block, not as literals, so these are not compile-time constants
        // and other classes read them at run time rather than inlining them.
        BUFFER_LIMIT = bufferLimitRaw;
        CHANNEL_LIMIT = channelLimitRaw;
    }
}
