/*
 * Logging contract whose defaults format a message with String.format before calling log, and
 * report SESSION level for a BotSession and GLOBAL otherwise.
 */
package com.prisarel.antibot;

public interface PluginLogger extends LogBase {

  boolean isLoggable(String message);

  String getPrefix();

  void log(String message);

  default void logFormatted(String format, Object... args) {
    String message = String.format(format, args);
    log(message);
  }

  default LogLevel getLevel() {
    return this instanceof BotSession ? LogLevel.SESSION : LogLevel.GLOBAL;
  }
}
