/*
 * Narrows options to those that start with the argument at index args.length - ONE, compared
 * case-insensitively under English rules; an empty args array or an empty argument returns the
 * same list unchanged.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class StringPrefixFilter {

    private static int ONE = Integer.reverse(Integer.MIN_VALUE);

    public static List<String> filterByPrefix(List<String> options, String[] args) {
        if (args.length == 0) {
            return options;
        } else {
            String prefix = args[args.length - ONE].toLowerCase(Locale.ENGLISH);
            return prefix.isEmpty() ? options : options.stream().filter((option) -> {
                return option.toLowerCase(Locale.ENGLISH).startsWith(prefix);
            }).collect(Collectors.toList());
        }
    }

}
