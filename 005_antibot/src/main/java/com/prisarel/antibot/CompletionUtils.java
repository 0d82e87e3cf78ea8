/*
 * Narrows tab-completion candidates to those that start with the last typed argument, ignoring
 * case.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class CompletionUtils {

    private static final int LAST_OFFSET = 1;

    public static List<String> filterCompletions(List<String> result, String[] args) {
        if (args.length == 0) return result;

        // Only the last argument is matched; for example, args {"ban","St"} gives search "st",
        // which keeps "Steve" and "stone" but drops "Alex".
        String search = args[args.length - LAST_OFFSET].toLowerCase(Locale.ENGLISH);
        if (search.isEmpty()) return result;

        return result.stream()
                .filter(s -> s.toLowerCase(Locale.ENGLISH)
                        .startsWith(search))
                .collect(Collectors.toList());
    }

}
