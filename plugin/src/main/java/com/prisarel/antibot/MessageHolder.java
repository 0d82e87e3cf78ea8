/*
 * Wraps one optional message that cannot change after construction; EMPTY is a shared instance
 * whose message is null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class MessageHolder {
  @Nullable final String message;

  public MessageHolder(@Nullable String message) {
    this.message = message;
  }

  public static final MessageHolder EMPTY = new MessageHolder(null);

  @Nullable
  public String getMessage() {
    return message;
  }
}
