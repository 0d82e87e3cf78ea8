/*
 * Matches log text against a set of lowercase keywords. The constructor and addKeyword fill the
 * set, and filter reports whether the lowercased text contains any keyword as a substring.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordLogFilter implements MessageFilter {

    private final Set<String> keywords;

    KeywordLogFilter(Set<String> keywords, String... keywordSet) {
        // A non-empty set is copied, lowercased, into a new set. An empty one is kept as given, so
        // later adds change the caller's own set.
        if (!keywords.isEmpty()) keywords = keywords.stream().map(keyword -> keyword.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet());
        this.keywords = keywords;
        if (keywordSet.length > 0) {
            for (String keyword : keywordSet) {
                this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    KeywordLogFilter addKeyword(String keyword, String... keywordSet) {
        this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (keywordSet.length > 0) {
            for (String keyword1 : keywordSet) {
                this.keywords.add(keyword1.toLowerCase(Locale.ENGLISH));
            }
        }

        return this;
    }

    @Override
    public boolean filter(String loggerName, String text, Object... objects) {
        if (!keywords.isEmpty()) {
            String lowerCaseMsg = text.toLowerCase(Locale.ENGLISH);
            // This is a substring test, not a whole-word test: after lowercasing, keyword "bot"
            // matches "Robot joined".
            return keywords.stream().anyMatch(lowerCaseMsg::contains);
        } else {
            return false;
        }
    }
}
