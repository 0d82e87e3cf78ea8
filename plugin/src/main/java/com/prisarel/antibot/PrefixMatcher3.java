/*
 * The helper lowercases only the value, with the English locale, so a prefix holding uppercase
 * letters never matches.
 */
package com.prisarel.antibot;

import java.util.Locale;

public class PrefixMatcher3 {

    private static int prefixCache;

    public PrefixMatcher3() {
    }

    private static boolean startsWithIgnoreCase(String prefix, String value) {
        return value.toLowerCase(Locale.ENGLISH).startsWith(prefix);
    }
}
