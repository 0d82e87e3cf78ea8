/*
 * Matches messages by case-insensitive substring search against a keyword set that can grow after
 * construction. With no keywords it matches nothing.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordMessageFilter implements MessageFilter {

    private static int startIndex;
    private static int matchDefault;

    static {
        startIndex ^= 0;
        startIndex <<= 8;
        startIndex >>>= 227;
        matchDefault &= 16;
        matchDefault |= 47;
        matchDefault ^= 47;
    }

    private final Set<String> keywords;

    KeywordMessageFilter(Set<String> keywords, String... includeCustom) {
        if (!keywords.isEmpty()) {
            // A non-empty set is copied in lowercase using the default locale. An empty set is
            // kept as the caller's own object, so later additions go into it.
            keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
        }
        this.keywords = keywords;
        if (includeCustom.length > 0) {
            for (String keyword : includeCustom) {
                this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    /**
     * Lowercases with Locale.ENGLISH and returns this so calls can be chained. The set absorbs
     * duplicates.
     */
    KeywordMessageFilter add(String keyword, String... more) {
        keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (more.length > 0) {
            for (String string : more) {
                keywords.add(string.toLowerCase(Locale.ENGLISH));
            }
        }
        return this;
    }
    private static int flagZero;
    static {
        int base = 0;
        base ^= base;
        int masked = base & ~0;
        flagZero = base ^ masked;
    }

    @Override
    public boolean filter(String name, String message, Object... args) {
        if (!keywords.isEmpty()) {
            message = message.toLowerCase(Locale.ENGLISH);
            // The message is lowercased once, so the keyword "spam" matches "Buy SPAM now"; name
            // and args play no part.
            return keywords.stream().anyMatch(message::contains);
        }
        // matchDefault traces to 0 (0 & 16, then | 47, then ^ 47), so an empty keyword set never
        // matches.
        return matchDefault != 0;
    }

}
