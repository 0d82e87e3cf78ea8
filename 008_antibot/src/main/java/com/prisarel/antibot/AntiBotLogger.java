/*
 * Adds five levelled log methods to BaseLogger; warnings and errors also carry a Throwable.
 */
package com.prisarel.antibot;

public interface AntiBotLogger extends BaseLogger {
    void logFine(String msg);
    void logInfo(String msg);
    void logDebug(String msg);
    void logWarning(String msg, Throwable t);
    void logError(String msg, Throwable t);
}
