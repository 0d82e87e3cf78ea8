/*
 * Keeps a set of lowercase keywords and reports a message as matching when its lowercased text
 * contains any of them as a substring. Keywords come from the constructor and can be added later
 * through the chaining addKeywords.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
class KeywordFilter implements MessageFilter {
    final Set<String> keywords;

    KeywordFilter addKeywords(String keyword, String... keywords) {
        this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (keywords.length > 0) {
            for (String arg : keywords) {
                this.keywords.add(arg.toLowerCase(Locale.ENGLISH));
            }
        }
        return this;
    }

    KeywordFilter(Set<String> contains, String... keywords) {
        // A non-empty set is replaced by a lowercased copy, but an empty set is kept as given, so
        // it must accept add when extra keywords are passed.
        if (!contains.isEmpty()) contains = contains.stream().map(String::toLowerCase).collect(Collectors.toSet());
        this.keywords = contains;
        if (keywords.length > 0) {
            for (String arg : keywords) {
                this.keywords.add(arg.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    @Override
    public boolean filter(String address, String input, Object... metadata) {
        if (!keywords.isEmpty()) {
            String text = input.toLowerCase(Locale.ENGLISH);
            // Matching is by substring, so the keyword "bot" matches "robots".
            return keywords.stream().anyMatch(text::contains);
        } else {
            return false;
        }
    }
}
