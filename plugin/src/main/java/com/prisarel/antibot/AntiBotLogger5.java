/*
 * Declares a logging contract with five levels, where only error and warning also carry a
 * throwable.
 */
package com.prisarel.antibot;

public interface AntiBotLogger5 extends Supplier2 {

  void logError(String string, Throwable throwable);

  void logWarning(String string, Throwable throwable);

  void logInfo(String string);

  void logDebug(String string);

  void logTrace(String string);

}
