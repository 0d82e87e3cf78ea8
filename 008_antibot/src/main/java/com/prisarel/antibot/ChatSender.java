/*
 * Contract for anything that can be sent a single chat message string.
 */
package com.prisarel.antibot;

public interface ChatSender extends MessageSink5 {

    void sendMessage(String message);

}
