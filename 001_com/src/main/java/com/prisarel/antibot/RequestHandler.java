/*
 * A functional interface, so a lambda can turn a log context and text into an EncryptedText.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler {
    EncryptedText doRequest(LogContext logContext, String text);
}
