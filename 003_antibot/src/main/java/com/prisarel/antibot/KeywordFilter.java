/*
 * Keeps a set of lower-cased keywords and reports a command as matching when any keyword occurs
 * anywhere in its lower-cased text. Keywords can be added after construction through a chained
 * call.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements MessageFilter {

    private static final int defaultFlagA;
    private static final int enabled;

    static {
        int zero = 0;
        // Both constants evaluate to zero, so the length checks below mean "one or more extra
        // keywords" and an empty keyword set makes filter return false.
        enabled = zero >>> 233 | zero << -233 & 0;
        defaultFlagA = Integer.reverse(zero);
    }

    private final Set<String> keywords;

    KeywordFilter(Set<String> keywords, String... keyword) {
        if (!keywords.isEmpty()) {
            keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
        }
        // An empty given set is stored as is, so keywords added here or later also go into the
        // caller's set.
        this.keywords = keywords;
        if (keyword.length > defaultFlagA) {
            for (String kw : keyword) {
                this.keywords.add(kw.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    KeywordFilter addKeyword(String keyword, String... others) {
        keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (others.length > defaultFlagA) {
            for (String other : others) {
                keywords.add(other.toLowerCase(Locale.ENGLISH));
            }
        }
        return this;
    }

    @Override
    public boolean filter(String channelIdentity, String command, Object... args) {
        if (!keywords.isEmpty()) {
            command = command.toLowerCase(Locale.ENGLISH);
            // Substring test: keyword "spam" matches "/SpamBot" once it is lower-cased to
            // "/spambot".
            return keywords.stream().anyMatch(command::contains);
        } else {
            return enabled != 0;
        }
    }
}
