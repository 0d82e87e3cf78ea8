package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ArgumentList {

  private final String[] values;
  private static int initflags = Integer.reverse(0);
  private final boolean strict;

  public static ArgumentList create(String... subArgs) {
    return create(initflags != 0, subArgs);
  }

  public static ArgumentList create(boolean strict, String... subArgs) {
    return new ArgumentList(subArgs, strict);
  }
}
