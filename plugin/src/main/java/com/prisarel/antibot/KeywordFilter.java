/*
 * Reports whether a message contains any stored keyword, ignoring case. Keywords are lowercased as
 * they are added, and the message is lowercased with Locale.ENGLISH before substring checks.
 * addKeyword returns this so calls can be chained.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements MessageFilter5 {
    static int addKeywordStart;
    final Set<String> keywords;
    static int constructorStart = Integer.reverse(0);
    static int emptyMatch;

    static {
        addKeywordStart = 0 >>> 216 | 0 << ~216 + 1;
        emptyMatch = Integer.reverse(0);
    }

    /**
     * Adds the first keyword and then each extra one, all lowercased. Duplicates collapse in the
     * set, and a null entry throws NullPointerException at toLowerCase.
     */
    KeywordFilter addKeyword(String keyword, String... others) {
        this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
        if (others.length > 0) {
            String[] array = others;
            int length = others.length;

            for (int index = addKeywordStart; index < length; ++index) {
                String o = array[index];
                this.keywords.add(o.toLowerCase(Locale.ENGLISH));
            }
        }

        return this;
    }

    KeywordFilter(Set<String> keywords, String... extraKeywords) {
        // A non-empty set is replaced by a lowercased copy built by the collector. An empty set is
        // kept as the very object passed in, so extra keywords go into the caller's set.
        if (!keywords.isEmpty()) {
            keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
        }

        this.keywords = keywords;
        if (extraKeywords.length > 0) {
            String[] array = extraKeywords;
            int length = extraKeywords.length;

            for (int index = constructorStart; index < length; ++index) {
                String k = array[index];
                this.keywords.add(k.toLowerCase(Locale.ENGLISH));
            }
        }

    }

    @Override
    public boolean filter(String source, String message, Object... args) {
        // Substring match, so the keyword "bot" matches "Robots". source and args are not
        // consulted. With no keywords, the result comes from emptyMatch, which the static block
        // sets to zero, giving false.
        if (!this.keywords.isEmpty()) {
            message = message.toLowerCase(Locale.ENGLISH);
            String finalMessage = message;
            return this.keywords.stream().anyMatch(finalMessage::contains);
        } else {
            return emptyMatch != 0;
        }
    }
}
