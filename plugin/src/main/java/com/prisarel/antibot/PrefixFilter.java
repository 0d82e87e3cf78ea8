/*
 * Narrows a list of strings to those starting with the last argument, comparing in lowercase.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class PrefixFilter {
    /**
     * Reversing only the sign bit gives 1, so the index below selects the last argument.
     */
    static int signBit = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Only item is lowercased here, so prefix must already be lowercase.
     */
    private static boolean startsWithIgnoreCase(String prefix, String item) {
        return item.toLowerCase(Locale.ENGLISH).startsWith(prefix);
    }

    /**
     * With args {"kick", "Pl"} the prefix becomes "pl", and values ["Player1", "other"] filter to
     * a new list ["Player1"].
     */
    public static List<String> filterByPrefix(List<String> values, String[] args) {
        // No args, or an empty last argument, returns the same list unfiltered; Locale.ENGLISH
        // keeps case folding independent of the default locale.
        if (args.length == 0) return values;
        String prefixLower = args[args.length - signBit].toLowerCase(Locale.ENGLISH);
        if (prefixLower.isEmpty()) return values;
        return values.stream()
                .filter(item -> startsWithIgnoreCase(prefixLower, item))
                .collect(Collectors.toList());
    }
}
