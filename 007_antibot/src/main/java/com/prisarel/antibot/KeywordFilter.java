/*
 * Matches chat messages against a set of lowercase keywords. The constructor and addKeyword fill
 * the set, and filter reports true when the lowercased message contains any keyword as a
 * substring.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements MessageFilter {

   private final Set<String> keywords;

   KeywordFilter(Set<String> keywords, final String... startsWith) {
      // An empty set is kept as the caller's own object, so later additions go into it and it must
      // be mutable. Otherwise the entries are lowercased into a new set.
      this.keywords = keywords.isEmpty() ? keywords : keywords
            .stream()
            .map(String::toLowerCase)
            .collect(Collectors.toSet());

      if (startsWith.length > ((0 >>> 200 | 0 << ((~200 + 1)))  & ~0)) {
         for (String s : startsWith) this.keywords.add(s.toLowerCase(Locale.ENGLISH));
      }
   }

   KeywordFilter addKeyword(String keyword, String... startsWith) {
      keywords.add(keyword.toLowerCase(Locale.ENGLISH));

      if (startsWith.length > ((0 >>> 0 | 0 << ((-0)))  & ~0)) {
         for (String s : startsWith) keywords.add(s.toLowerCase(Locale.ENGLISH));
      }
      return this;
   }

   @Override
   public boolean filter(String player, String originalMessage, Object... args) {
      if (!keywords.isEmpty()) {
         final String message = originalMessage.toLowerCase(Locale.ENGLISH);
         return keywords.stream().anyMatch(message::contains);
      }

      // This expression evaluates to false, so an empty keyword set matches no message.
      return !!(Integer.reverse(0) != ((Integer.reverse(0) >>> 32 | Integer.reverse(0) << ((-32))  & ~0)));
   }
}
