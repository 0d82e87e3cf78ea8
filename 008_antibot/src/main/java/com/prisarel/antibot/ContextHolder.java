package com.prisarel.antibot;

public class ContextHolder {

  /**
   * One static slot shared by all callers; each setContext replaces the earlier value.
   */
  private static CheckState context;

  public static void setContext(CheckState context) {
    ContextHolder.context = context;
  }

  public static CheckState getContext() {
    return ContextHolder.context;
  }
}
