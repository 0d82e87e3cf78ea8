/*
 * Case-insensitive substring filter over a mutable keyword set: keywords are lowercased on the way
 * in, and filter reports whether the lowercased message contains any of them.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements MessageFilter {

    private final Set<String> keywords;

    @Override
    public boolean filter(String playerName, String message, Object... additionalData) {
        if (!this.keywords.isEmpty()) {
            String lowerCase = message.toLowerCase(Locale.ENGLISH);
            // Matches substrings, not whole words: with keyword "bot", the message "RoBoTs here"
            // lowercases to "robots here" and matches.
            return this.keywords.stream().anyMatch(lowerCase::contains);
        }
        return false;
    }

    KeywordFilter addKeyword(String keyword, String... moreKeywords) {
        this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (moreKeywords.length > 0) {
            for (String extra : moreKeywords) {
                this.keywords.add(extra.toLowerCase(Locale.ENGLISH));
            }
        }

        return this;
    }

    KeywordFilter(Set<String> initialKeywords, String... moreKeywords) {
        if (!initialKeywords.isEmpty()) {
            // A non-empty set is replaced by a lowercased copy, but an empty one is kept as given,
            // so later adds write into the caller's set.
            initialKeywords = initialKeywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
        }

        this.keywords = initialKeywords;
        if (moreKeywords.length > 0) {
            for (String extra : moreKeywords) {
                this.keywords.add(extra.toLowerCase(Locale.ENGLISH));
            }
        }

    }
}
