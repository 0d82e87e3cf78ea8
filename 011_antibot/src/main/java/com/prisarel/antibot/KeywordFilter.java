/*
 * Case-insensitive substring filter over a set of lowercased keywords, filled by the constructor
 * and by chained addKeywords calls; key and args are ignored.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter
        implements TextFilter {
    /**
     * The set may be the caller's own object; see the constructor.
     */
    private final Set<String> keywords;
    private static int defaultResult = 0 >>> 165 | 0 << ~165 + 1;
    private static int initialIndex = Integer.reverse(0);
    private static int initialOffset = Integer.reverse(0);

    /**
     * Returns this for chaining, and a null keyword throws NullPointerException from toLowerCase.
     */
    KeywordFilter addKeywords(String k1, String... additional) {
        this.keywords.add(k1.toLowerCase(Locale.ENGLISH));
        if (additional.length > 0) {
            String[] extra = additional;
            int length = extra.length;
            for (int i = KeywordFilter.initialOffset; i < length; ++i) {
                String k2 = extra[i];
                this.keywords.add(k2.toLowerCase(Locale.ENGLISH));
            }
        }
        return this;
    }

    KeywordFilter(Set<String> keywords2, String... keywords) {
        Set<String> normalized = keywords2;
        // An empty set is kept as given, so later additions go into the caller's set; a non-empty
        // set is replaced by a lowercased copy.
        if (!normalized.isEmpty()) {
            normalized = normalized.stream()
                    .map(String::toLowerCase)
                    .collect(Collectors.toSet());
        }
        this.keywords = normalized;
        if (keywords.length > 0) {
            String[] extra = keywords;
            int length = extra.length;
            for (int i = KeywordFilter.initialIndex; i < length; ++i) {
                String k = extra[i];
                this.keywords.add(k.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    // Matches when the text contains any keyword, ignoring case.
    @Override
    public boolean filter(String key, String text, Object... args) {
        // With keywords {bot}, the text "BotName" becomes "botname", which contains "bot", so the
        // result is true.
        if (!this.keywords.isEmpty()) {
            String data = text.toLowerCase(Locale.ENGLISH);
            return this.keywords.stream()
                    .anyMatch(data::contains);
        }
        // With no keywords the result is defaultResult != 0, which is false while that field holds
        // its initial zero.
        return defaultResult != 0;
    }
}
