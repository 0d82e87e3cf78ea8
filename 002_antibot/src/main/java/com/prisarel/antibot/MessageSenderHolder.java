package com.prisarel.antibot;

public class MessageSenderHolder {

    private static MessageSender sender;

    static {
        // Catching Throwable also covers errors thrown while constructing the sender, not only
        // exceptions.
        try {
            sender = new SpigotActionBarSender();
        } catch (Throwable ignore) {
            // Fall back to a sender that does nothing
            sender = (player, message) -> {};
        }
    }

    static MessageSender getSender() {
        return sender;
    }
}
