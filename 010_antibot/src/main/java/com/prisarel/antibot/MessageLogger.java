/*
 * Logging contract with five levels; error and warning calls also take a Throwable alongside the
 * message.
 */
package com.prisarel.antibot;

public interface MessageLogger extends ValueProvider {

    void logError(String string, Throwable throwable);

    void logInfo(String string);

    void logDebug(String string);

    void logTrace(String string);

    void logWarning(String string, Throwable throwable);
}
