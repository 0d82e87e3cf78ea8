/*
 * An immutable holder of three strings with a nullable middle one; note that the constructor takes
 * last before extra.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ServerEntry {
  final String first;
  @Nullable
  final String extra;
  final String last;

  public ServerEntry(String first, String last, @Nullable String extra) {
    this.first = first;
    this.last = last;
    this.extra = extra;
  }
}
