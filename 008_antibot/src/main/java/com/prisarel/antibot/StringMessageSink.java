/*
 * A Connection2 that can also be sent a plain text string.
 */
package com.prisarel.antibot;

public interface StringMessageSink extends Connection2 {
    void writeText(String string);
}
