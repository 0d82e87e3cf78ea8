package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements BotFilter {

    private final Set<String> keywords;

    /**
     * Creates a new {@link BotFilter} with keywords.
     *
     * @param keywords the initial keywords
     * @param moreKeywords additional keywords
     */
    KeywordFilter(Set<String> keywords, String... moreKeywords) {
        // An empty set is stored as given, so later additions go into the caller's set and it must
        // accept them.
        this.keywords = !keywords.isEmpty() ? keywords.stream().map(String::toLowerCase).collect(Collectors.toSet()) : keywords;
        if (moreKeywords.length > 0) {
            for (String extraKeyword : moreKeywords) {
                this.keywords.add(extraKeyword.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    /**
     * Adds blocked keywords.
     * <p> The keywords are lowercased before they are stored.
     *
     * @param keyword the blocked keyword
     * @param moreKeywords additional blocked keywords
     * @return this filter
     */
    KeywordFilter addKeywords(String keyword, String... moreKeywords) {
        keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (moreKeywords.length > 0) {
            for (String extraKeyword : moreKeywords) {
                keywords.add(extraKeyword.toLowerCase(Locale.ENGLISH));
            }
        }
        return this;
    }

    @Override
    public boolean filter(String sender, String msg, Object... data) {
        // With no keywords every message passes and the message is never lowercased.
        if (!keywords.isEmpty()) {
            msg = msg.toLowerCase(Locale.ENGLISH);
            // Plain substring match: a keyword anywhere in the message, even inside a longer word,
            // blocks it.
            return keywords.stream().anyMatch(msg::contains);
        } else {
            return false;
        }
    }
}
