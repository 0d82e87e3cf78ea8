/*
 * Narrows a list of tab-completion candidates to those that start, ignoring case, with the
 * argument at args.length minus lastIndex. With no arguments or an empty token, the same list
 * instance comes back unfiltered.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class CompletionUtils {
    private static int lastIndex = Integer.reverse(Integer.MIN_VALUE);

    public static List<String> filterByPrefix(List<String> completions, String[] args) {
        if (args.length == 0) {
            return completions;
        }
        // Both sides are lowercased with Locale.ENGLISH, so matching does not change with the
        // default locale.
        String lastToken = args[args.length - lastIndex].toLowerCase(Locale.ENGLISH);
        if (lastToken.isEmpty()) {
            return completions;
        }
        return completions.stream().filter(completion -> completion.toLowerCase(Locale.ENGLISH).startsWith(lastToken)).collect(Collectors.toList());
    }
}
