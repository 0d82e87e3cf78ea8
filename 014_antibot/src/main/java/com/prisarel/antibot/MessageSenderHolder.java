/*
 * Holds one shared PlayerMessenger: an ActionBarSender if one can be constructed, otherwise a
 * lambda that does nothing with each message.
 */
package com.prisarel.antibot;

public class MessageSenderHolder {

    private static PlayerMessenger sender;

    static {
        try {
            sender = new ActionBarSender();
        } catch (Throwable e) {
            sender = (player, message) -> {};
        }
    }

    static PlayerMessenger getSender() {
        return sender;
    }
}
