/*
 * Logging contract with info, warning and debug messages plus tagged error and exception reports,
 * extending ValueSupplier.
 */
package com.prisarel.antibot;

public interface MessageLogger2 extends ValueSupplier {

    void logError(String tag, Throwable throwable);
    void logInfo(String message);
    void logWarning(String message);
    void logDebug(String message);
    void logException(String tag, Throwable throwable);
}
