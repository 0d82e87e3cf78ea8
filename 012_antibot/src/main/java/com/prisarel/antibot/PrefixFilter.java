/*
 * Narrows tab-completion suggestions to those starting, ignoring case, with the last typed
 * argument.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class PrefixFilter {

    /**
     * Both shift distances are taken mod 32 (13 and 19), so this is (8192 >>> 13) | (8192 << 19) =
     * 1 | 0 = 1, which points at the last argument.
     */
    private static int lastIndexOffset = 8192 >>> 205 | 8192 << -205;

    public static List<String> filterByPrefix(List<String> suggestions, String[] args) {
        if (args.length == 0) return suggestions;
        String prefix = args[args.length - lastIndexOffset].toLowerCase(Locale.ENGLISH);
        // With no args or an empty last argument, the list passed in is returned as it is rather
        // than a filtered copy.
        if (prefix.isEmpty()) return suggestions;

        return suggestions.stream()
                .filter(s -> s.toLowerCase(Locale.ENGLISH).startsWith(prefix))
                .collect(Collectors.toList());
    }
}
