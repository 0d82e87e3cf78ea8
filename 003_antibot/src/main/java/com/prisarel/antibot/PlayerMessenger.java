/*
 * Picks one shared MessageSender at class load, and falls back to a sender that ignores every
 * message if constructing ActionBarSender throws.
 */
package com.prisarel.antibot;

public class PlayerMessenger {

    private static MessageSender sender;

    static {
        try {
            sender = new ActionBarSender();
        } catch (Throwable e) {
            sender = (p, msg) -> {
            };
        }
    }

    static MessageSender getSender() {
        return sender;
    }

}
