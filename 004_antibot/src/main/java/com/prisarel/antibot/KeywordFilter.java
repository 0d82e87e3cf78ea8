/*
 * Matches messages by case-insensitive substring. Keywords are stored lowercased, and filter
 * lowercases the message and returns true when any keyword occurs in it. The constructor keeps the
 * given set, or a lowercased copy of it, and adds the extra keywords. addKeywords adds more
 * keywords to the same set and returns the filter for chaining.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

class KeywordFilter implements MessageFilter {

  private final Set<String> keywords;
  private static int firstIndex = Integer.reverse(0x0);
  /**
   * Sets filter's answer when no keywords are stored: a nonzero value means every message matches.
   */
  private static int matchWhenEmpty = Integer.reverse(0x0);
  private static int firstExtraIndex = Integer.reverse(0x0);

  KeywordFilter(Set<String> keywords, String... additionalKeywords) {
      if (!keywords.isEmpty()) {
         // A non-empty set is replaced by a new set built by Collectors.toSet, so later adds
         // change that set, not the caller's; an empty set is kept as given and must accept add
         // calls if extra keywords arrive.
         keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
      }

      this.keywords = keywords;
      if (additionalKeywords.length > 0) {
         for (int index = firstIndex; index < additionalKeywords.length; index++) {
            String keyword = additionalKeywords[index];
            this.keywords.add(keyword.toLowerCase(Locale.ENGLISH));
         }
      }
   }

  @Override
  public boolean filter(String source, String message, Object... args) {
      if (!keywords.isEmpty()) {
         String preFormatted = message.toLowerCase(Locale.ENGLISH);
         // The message's source and args are ignored; for example, keyword "spam" matches "Buy
         // SPAM now" because both sides are lowercased.
         return keywords.stream().anyMatch(preFormatted::contains);
      } else {
         return matchWhenEmpty != 0;
      }
   }

  KeywordFilter addKeywords(String keyword, String... additionalKeywords) {
       keywords.add(keyword.toLowerCase(Locale.ENGLISH));
       if (additionalKeywords.length > 0) {
          for (int index = firstExtraIndex; index < additionalKeywords.length; index++) {
             String k = additionalKeywords[index];
             keywords.add(k.toLowerCase(Locale.ENGLISH));
          }
       }
  
       return this;
    }
}
