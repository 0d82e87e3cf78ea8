/*
 * Keeps one process-wide NameResolver in a static field that setContext replaces and getContext
 * reads, null until first set.
 */
package com.prisarel.antibot;

public class ContextHolder {

  private static NameResolver context;

  public static void setContext(NameResolver context) {
    ContextHolder.context = context;
  }

  public static NameResolver getContext() {
    return ContextHolder.context;
  }
}
