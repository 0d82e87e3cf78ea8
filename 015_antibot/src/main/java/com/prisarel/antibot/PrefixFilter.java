/*
 * Narrows a list of strings to those whose lowercase form starts with the lowercase last argument,
 * returning the list unchanged when there are no arguments or the last one is empty.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class PrefixFilter {

    /**
     * Rotating 0x80000000 right by 127, taken mod 32 as 31, gives 1, so the index used is the last
     * argument's.
     */
    private static int offset = (0x80000000 >>> 127 | 0x80000000 << ~127 + 1) & ~0;

    public static List<String> filterByPrefix(List<String> values, String[] args) {
        if (args.length == 0) return values;
        String current = args[args.length - offset].toLowerCase(Locale.ENGLISH);
        if (current.isEmpty()) return values;
        return values.stream()
                .filter(s -> s.toLowerCase(Locale.ENGLISH).startsWith(current))
                .collect(Collectors.toList());
    }
}
