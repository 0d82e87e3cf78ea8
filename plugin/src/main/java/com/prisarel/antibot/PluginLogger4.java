/*
 * Logging contract with error, debug, info and warning levels; errors also carry a Throwable.
 */
package com.prisarel.antibot;

public interface PluginLogger4 extends Supplier2 {

    void logError(String message, Throwable throwable);

    void logDebug(String message);

    void logInfo(String message);

    void logWarning(String message);
}
