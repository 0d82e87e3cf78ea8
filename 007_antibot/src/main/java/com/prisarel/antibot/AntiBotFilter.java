/*
 * Declares the callbacks an anti-bot check gets on connect, disconnect and login attempt, and a
 * check that may return text.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface AntiBotFilter {

  void onConnect(AntiBotPlayer player);

  void onDisconnect(AntiBotPlayer player);

  void onLoginAttempt(AntiBotPlayer player, String className, int state);

  @Nullable
  NullableText check(AntiBotPlayer player, String className, boolean proxiedPlayer);

}
