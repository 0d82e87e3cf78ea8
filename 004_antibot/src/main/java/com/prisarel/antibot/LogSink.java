/*
 * Extends MessageLogger with a print method that takes one message string.
 */
package com.prisarel.antibot;

public interface LogSink extends MessageLogger {
    void print(String message);
}
