package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements TextFilter {

    private final Set<String> keywords;

    /**
     * KeywordFilter constructor
     *
     * @param keywords existing keywords. you can use this to load a existing list of keywords
     * @param others   additional keywords (independent from `keywords`)
     */
    KeywordFilter(Set<String> keywords, String... others) {
        if (!keywords.isEmpty()) {
            keywords = keywords.stream()
                    .map(keyword -> keyword.toLowerCase(Locale.ENGLISH))
                    .collect(Collectors.toSet());
        }
        this.keywords = keywords;
        if (others.length > 0) {
            for (String other : others) {
                this.keywords.add(other.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    /**
     * Adds a new keyword
     *
     * @param keyword keyword to add
     * @param others  additional keywords, in case you want to add more than one at a time
     * @return current instance to allow chain calls
     */
    KeywordFilter addKeyword(String keyword, String... others) {
        keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (others.length > 0) {
            for (String other : others) {
                keywords.add(other.toLowerCase(Locale.ENGLISH));
            }
        }
        return this;
    }

    @Override
    public boolean filter(String sender, String text, Object... args) {
        if (!keywords.isEmpty()) {
            String lowerCaseText = text.toLowerCase(Locale.ENGLISH);
            return keywords.stream().anyMatch(lowerCaseText::contains);
        }
        return false;
    }
}
