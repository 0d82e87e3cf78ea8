/*
 * Matches a message when its lowercased text contains any configured keyword. Keywords are stored
 * lowercased, both from the constructor's set and varargs and from later addKeywords calls.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements MessageFilter {

    private final Set<String> keywords;
    private static int addStartIndex;
    private static int matchWhenEmpty;
    private static int ctorStartIndex;

    /**
     * The prefix and args are ignored: for example, keyword "bot" matches value "MyBOTName". With
     * no keywords the result is matchWhenEmpty != 0, which is false because Integer.reverse(0) is
     * 0.
     */
    @Override
    public boolean filter(String prefix, String value, Object... args) {
        if (!keywords.isEmpty()) {
            String strValue = value.toLowerCase(Locale.ENGLISH);
            return keywords.stream().anyMatch(strValue::contains);
        }
        return matchWhenEmpty != 0;
    }

    KeywordFilter addKeywords(String keyword, String... keywords) {
        this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (keywords.length > 0) {
            for (int i = addStartIndex; i < keywords.length; i++) {
                this.keywords.add(keywords[i].toLowerCase(Locale.ENGLISH));
            }
        }
        return this;
    }

    /**
     * A non-empty set is replaced by a lowercased copy. An empty set is kept as given, so the
     * caller's own set receives all later additions.
     */
    KeywordFilter(Set<String> keywords, String... keywords2) {
        if (!keywords.isEmpty()) {
            keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
        }
        this.keywords = keywords;
        if (keywords2.length > 0) {
            for (int i = ctorStartIndex; i < keywords2.length; i++) {
                this.keywords.add(keywords2[i].toLowerCase(Locale.ENGLISH));
            }
        }
    }

    static {
        ctorStartIndex = (0 >>> 158 | 0 << ~158 + 1) & ~0;;
        matchWhenEmpty = Integer.reverse(0);
        addStartIndex = Integer.reverse(0);
    }
}
