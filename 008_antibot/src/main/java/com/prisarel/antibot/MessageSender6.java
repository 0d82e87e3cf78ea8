/*
 * Adds a plain string send method on top of MessageSink5.
 */
package com.prisarel.antibot;

public interface MessageSender6 extends MessageSink5 {
    void sendMessage(String message);
}
