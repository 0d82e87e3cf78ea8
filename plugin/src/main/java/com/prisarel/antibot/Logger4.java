/*
 * Declares warning, info and error logging on top of Supplier2.
 */
package com.prisarel.antibot;

public interface Logger4 extends Supplier2 {

    void logWarning(String message);

    void logInfo(String message);

    void logError(String message, Throwable throwable);
}
