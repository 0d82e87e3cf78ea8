/*
 * Immutable pair of a string argument array and a boolean flag, created only through the static of
 * factories.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class ArgumentSet {

  private final String[] values;
  private final boolean flag;

  private static int defaultFlag;
  static {
    // Integer.reverse(0) is 0, so defaultFlag != 0 is false and of(values) always builds a set
    // with flag false.
    defaultFlag = Integer.reverse(0);
  }

  public static ArgumentSet of(String... values) {
    return of(defaultFlag != 0, values);
  }

  public static ArgumentSet of(boolean flag, String... values) {
    return new ArgumentSet(values, flag);
  }
}
