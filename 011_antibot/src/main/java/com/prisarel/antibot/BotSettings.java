/*
 * Describes a named check setting that can be switched, reset and queried, and that also supplies
 * messages.
 */
package com.prisarel.antibot;

public interface BotSettings extends MessageSource {
  String getName();

  boolean isEnabled();

  void reset();

  boolean isActive();
}
