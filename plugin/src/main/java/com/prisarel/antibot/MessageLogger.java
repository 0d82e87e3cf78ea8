package com.prisarel.antibot;

/**
 * This has the same methods as ErrorLogger plus logInfo; both extend Supplier2.
 */
public interface MessageLogger extends Supplier2 {
    void logError(String message, Throwable throwable);

    void logWarning(String message, Throwable throwable);

    void logInfo(String message);

    void logDebug(String message);

    void logTrace(String message);
}
