/*
 * Lowercase prefix test on strings; setting up the class also sets PrefixFilter.signBit.
 */
package com.prisarel.antibot;

import java.util.Locale;

public class PrefixMatcher {
    private static int flag;

    static {
        // Integer.reverse(MIN_VALUE) is 1, so loading this class sets PrefixFilter.signBit to 1.
        PrefixFilter.signBit = Integer.reverse(Integer.MIN_VALUE);
    }

    private static boolean startsWithIgnoreCase(String prefix, String source) {
        // Only source is lowercased, with the English locale, so prefix must already be lowercase
        // to match.
        return source.toLowerCase(Locale.ENGLISH).startsWith(prefix);
    }
}
