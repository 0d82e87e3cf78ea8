/*
 * Narrows a list to the entries whose lowercased text starts with the lowercased last argument,
 * and returns the list itself when there are no arguments or the last one is empty.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class CompletionFilter {

    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1 and args[args.length - 1], the
     * last argument, is the prefix.
     */
    private static int lastOffset = Integer.reverse(Integer.MIN_VALUE);

    public static List<String> filterByPrefix(List<String> result, String[] args) {
        if (args.length == 0) {
            return result;
        }

        String prefix = args[args.length - lastOffset].toLowerCase(Locale.ENGLISH);

        // an empty last argument matches every entry
        if (prefix.isEmpty()) {
            return result;
        }

        return result.stream().filter(s -> s.toLowerCase(Locale.ENGLISH).startsWith(prefix)).collect(Collectors.toList());
    }
}
