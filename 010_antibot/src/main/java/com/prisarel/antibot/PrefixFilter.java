/*
 * Returns the entries of a list whose lowercase form starts with the lowercase last argument. With
 * no arguments or an empty last argument, it returns the same list unchanged.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class PrefixFilter {

    private static int LAST_OFFSET = 1;

    public static List<String> filterByPrefix(List<String> list, String[] args) {
        if (args.length == 0) return list;

        // LAST_OFFSET of 1 selects the final argument. For example, args ["foo", "Ab"] keeps "abc"
        // and "ABD".
        String latestWord = args[args.length - LAST_OFFSET].toLowerCase(Locale.ENGLISH);
        if (latestWord.isEmpty()) return list;

        return list.stream()
                .filter(str -> str.toLowerCase(Locale.ENGLISH).startsWith(latestWord))
                .collect(Collectors.toList());
    }
}
