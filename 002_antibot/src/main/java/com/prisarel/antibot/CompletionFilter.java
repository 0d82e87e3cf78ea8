package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class CompletionFilter {

  private static int indexOffset = Integer.reverse(Integer.MIN_VALUE);

  /**
   * Case-insensitive match on the last argument, using English lowercasing so results do not
   * change with the system locale.
   */
  public static List<String> filterByPrefix(List<String> values, String[] parts) {
    if (parts.length == 0) {
      return values;
    } else {
      // indexOffset is Integer.reverse(MIN_VALUE), which is 1, so this is the last part.
      String prefix = parts[parts.length - indexOffset].toLowerCase(Locale.ENGLISH);
      if (prefix.isEmpty()) {
        // Returns the same list rather than a copy.
        return values;
      } else {
        return values.stream().filter((value) -> value.toLowerCase(Locale.ENGLISH).startsWith(prefix)).collect(Collectors.toList());
      }
    }
  }

}
