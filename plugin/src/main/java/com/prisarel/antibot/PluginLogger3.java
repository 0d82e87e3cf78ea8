/*
 * Logging contract at debug, info and warning levels, where errors and warnings carry a Throwable.
 */
package com.prisarel.antibot;

public interface PluginLogger3 extends Supplier2 {
    void logError(String message, Throwable error);
    void logWarning(String message, Throwable error);
    void debug(String message);
    void info(String message);
    void warn(String message);
}
