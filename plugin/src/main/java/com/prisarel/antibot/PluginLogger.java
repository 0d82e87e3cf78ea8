/*
 * Logging contract with debug, fine, info, warning and error levels; warning and error also take a
 * Throwable.
 */
package com.prisarel.antibot;

public interface PluginLogger extends Supplier2 {

    void logDebug(String str);

    void logFine(String str);

    void logError(String str, Throwable th);

    void logWarning(String str, Throwable th);

    void logInfo(String str);

}
