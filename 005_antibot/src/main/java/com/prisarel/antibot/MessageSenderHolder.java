/*
 * Holds one shared MessageSender2: an ActionBarMessenger when it can be built, otherwise a sender
 * that does nothing.
 */
package com.prisarel.antibot;

public class MessageSenderHolder {

    private static MessageSender2 sender;

    static MessageSender2 getSender() {
        return sender;
    }

    static {
        try {
            sender = new ActionBarMessenger();
        } catch (ReflectiveOperationException ignored) {
        }
        if (sender == null) {
            sender = (player, message) -> {
            };
        }
    }
}
