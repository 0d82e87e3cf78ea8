/*
 * Filters a list to entries that start, ignoring case, with the last argument; with no arguments
 * or an empty last one, the input list itself is returned.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class PrefixFilter {

    private static int oneReversed = Integer.reverse(Integer.MIN_VALUE);

    public static List<String> filterByPrefix(List<String> list, String[] args) {
        if (args.length == 0) {
            return list;
        }

        // oneReversed is 1, so this reads the last argument.
        String prefix = args[args.length - oneReversed].toLowerCase(Locale.ENGLISH);
        if (prefix.isEmpty()) {
            return list;
        }

        return list.stream()
                .filter(item -> item.toLowerCase(Locale.ENGLISH).startsWith(prefix))
                .collect(Collectors.toList());
    }
}
