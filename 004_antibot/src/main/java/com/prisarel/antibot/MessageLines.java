/*
 * Holds message lines together with a flag, built only through the of factories, with getters and
 * the private constructor generated by Lombok.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class MessageLines {

  private static int defaultFlag = 0;
  private final String[] lines;
  private final boolean flag;

  public static MessageLines of(String... msg) {
    // defaultFlag is 0, so this overload sets the flag to false.
    return of(defaultFlag != 0, msg);
  }

  public static MessageLines of(boolean flag, String... msg) {
    // The varargs array is stored as given, so later changes the caller makes to it show through.
    return new MessageLines(msg, flag);
  }

}
