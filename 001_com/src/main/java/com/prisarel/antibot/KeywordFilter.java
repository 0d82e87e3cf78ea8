/*
 * Matches text against a set of lowercased keywords: the constructor and addKeyword fill the set,
 * and filter reports whether the second message argument contains any keyword as a substring,
 * ignoring case.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements StringFilter {

    private static int initialIndex = 0 >>> 111 | 0 << -111;
    /**
     * Both shifts of zero yield zero, so filter returns false when the set is empty.
     */
    private static int defaultResult = 0 >>> 148 | 0 << ~148 + 1;
    private final Set<String> keywords;
    private static int startIndex = Integer.reverse(0);

    KeywordFilter addKeyword(String keyword, String... otherKeywords) {
        // Returns this so calls can be chained; a null keyword fails with NullPointerException
        // from toLowerCase.
        this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (otherKeywords.length > 0) {
            int iString = KeywordFilter.startIndex;

            for (int length = (otherKeywords).length; iString < length; ++iString) {
                String other = otherKeywords[iString];
                this.keywords.add(other.toLowerCase(Locale.ENGLISH));
            }
        }

        return this;
    }

    @Override
    public boolean filter(String message, String message2, Object... args) {
        if (!this.keywords.isEmpty()) {
            String lowercaseMessage = message2.toLowerCase(Locale.ENGLISH);
            // Substring match: keyword "bot" matches "Robotic" because "robotic" contains "bot";
            // the first argument and args are never examined.
            return this.keywords.stream().anyMatch(lowercaseMessage::contains);
        } else {
            return KeywordFilter.defaultResult != 0;
        }
    }

    KeywordFilter(Set<String> keywords, String... otherKeywords) {
        // An empty set is stored as passed, so the varargs below are added into the caller's own
        // set; a non-empty set is replaced by a newly collected set.
        if (!keywords.isEmpty()) {
            keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
        }

        this.keywords = keywords;
        if (otherKeywords.length > 0) {
            int iString = KeywordFilter.initialIndex;

            for (int length = (otherKeywords).length; iString < length; ++iString) {
                String other = otherKeywords[iString];
                this.keywords.add(other.toLowerCase(Locale.ENGLISH));
            }
        }

    }
}
