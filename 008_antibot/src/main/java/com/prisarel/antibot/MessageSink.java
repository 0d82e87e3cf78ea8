package com.prisarel.antibot;

/**
 * Adds a single-string sendMessage operation to the members inherited from MessageSink5.
 */
public interface MessageSink extends MessageSink5 {

    void sendMessage(String message);
}
