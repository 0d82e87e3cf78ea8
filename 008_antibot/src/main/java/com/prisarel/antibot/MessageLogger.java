package com.prisarel.antibot;

/**
 * This has the same methods as ErrorLogger plus logInfo; both extend StatusBase.
 */
public interface MessageLogger extends StatusBase {
    void logError(String message, Throwable throwable);

    void logWarning(String message, Throwable throwable);

    void logInfo(String message);

    void logDebug(String message);

    void logTrace(String message);
}
