/*
 * Declares a sink for text messages, layered on the Logger3 contract.
 */
package com.prisarel.antibot;

public interface MessageSender
extends Logger3 {
    void sendMessage(String message);
}
