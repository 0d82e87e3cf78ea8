/*
 * Class initialization sets PrefixFilter.signBit to 1, since reversing the sign bit gives bit 0.
 */
package com.prisarel.antibot;

import java.util.Locale;

public class PrefixMatcher2 {

    static {
        PrefixFilter.signBit = Integer.reverse(Integer.MIN_VALUE);
    }

    /**
     * Only text is lowercased, with Locale.ENGLISH, so prefix must already be lowercase to match.
     */
    private static boolean startsWithIgnoreCase(String prefix, String text) {
        return text.toLowerCase(Locale.ENGLISH).startsWith(prefix);
    }

    private static int bitMask;
}
