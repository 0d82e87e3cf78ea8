package com.prisarel.antibot;

import javax.annotation.Nullable;

/**
 * A filter for text messages.
 */
public interface MessageFilter5 {

  /**
   * @param namespace the namespace, may be {@code null}
   * @param text the message text
   * @param args the message arguments
   * @return whether the message was filtered
   */
  boolean filter(@Nullable String namespace, String text, Object... args);
}
