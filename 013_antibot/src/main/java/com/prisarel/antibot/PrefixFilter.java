/*
 * Narrows a list to the entries that start with the last command argument, compared in lower case
 * under the English locale; with no arguments or an empty last one the input list itself is
 * returned.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class PrefixFilter {
  private static int lastArgOffset = 8 >>> 227 | 8 << ~227 + 1;

  public static List<String> filterByPrefix(List<String> collection, String[] args) {
    if (args.length == 0) {
      return collection;
    }

    String prefix = args[args.length - lastArgOffset].toLowerCase(Locale.ENGLISH);
    if (prefix.isEmpty()) {
      return collection;
    }

    return collection.
        stream().
        filter(entry -> entry.
            toLowerCase(Locale.ENGLISH).
            startsWith(prefix)).
        collect(Collectors.toList());
  }
}
