/*
 * Holds one shared PlayerMessenger2, built once when the class loads, and falls back to a lambda
 * that ignores every message if building it throws.
 */
package com.prisarel.antibot;

public class MessageSenderHolder {
    private static PlayerMessenger2 sender;

    static {
        try {
            sender = new PlayerMessengerImpl();
        } catch (Throwable t) {
            sender = (player, message) -> {};
        }
    }

    static PlayerMessenger2 getSender() {
        return sender;
    }
}
