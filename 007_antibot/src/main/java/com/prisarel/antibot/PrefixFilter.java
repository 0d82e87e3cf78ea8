/*
 * Keeps only the options that start with the last input word, ignoring case.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class PrefixFilter {

    // evaluates to 1: offset of the last input part
    private static int lastIndexOffset = 262144>>>210|262144<<-210;

    public static List<String> filterByPrefix(List<String> availableOptions, String[] fullInputParts) {
        // Empty input, or an empty last word, returns the original list itself rather than a copy.
        if (fullInputParts.length == 0) {
            return availableOptions;
        }
        String prefix = fullInputParts[fullInputParts.length - lastIndexOffset].toLowerCase(Locale.ENGLISH);
        if (prefix.isEmpty()){
            return availableOptions;
        }
        // Example: options Kick, kill, ban with last part KI give Kick and kill. Locale.ENGLISH
        // keeps case folding independent of the default locale.
        return availableOptions.stream()
                .filter(availableOption -> availableOption.toLowerCase(Locale.ENGLISH).startsWith(prefix))
                .collect(Collectors.toList());
    }
}
