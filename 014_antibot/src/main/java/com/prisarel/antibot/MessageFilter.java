package com.prisarel.antibot;

import javax.annotation.Nullable;

/**
 * Only prefix is marked nullable; message carries no such marking.
 */
public interface MessageFilter {

  /**
   * Filters the message.
   *
   * @param prefix the message prefix
   * @param message the message to be filtered
   * @param args the message args
   */
  boolean filter(@Nullable String prefix, String message, Object... args);
}
