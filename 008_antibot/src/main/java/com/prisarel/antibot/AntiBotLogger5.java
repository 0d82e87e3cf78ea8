package com.prisarel.antibot;

public interface AntiBotLogger5 extends StatusBase {

  void logError(String string, Throwable throwable);

  void logWarning(String string, Throwable throwable);

  void logInfo(String string);

  void logDebug(String string);

  void logTrace(String string);

}
