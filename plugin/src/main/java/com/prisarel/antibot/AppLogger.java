/*
 * Logging contract for info messages and errors carrying a throwable.
 */
package com.prisarel.antibot;

public interface AppLogger extends Supplier2 {

  void info(String message);

  void error(String message, Throwable throwable);
}
