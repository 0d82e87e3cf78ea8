/*
 * Adds permission checks and line output to Supplier2; sendMessages requires the implementer to
 * also be a MessageSink5.
 */
package com.prisarel.antibot;

public interface MessageTarget extends Supplier2 {

    boolean isAllowed(String permission);

    /**
     * Writes the separator first, then each message in order; an empty messages array writes only
     * the separator.
     */
    default void sendMessages(String separator, String... messages) {
        ((MessageSink5) this).write(separator);
        for (String message : messages) {
            ((MessageSink5) this).write(message);
        }
    }

    default ConnectionType getLevel() {
        return this instanceof PlayerSender ? ConnectionType.PLAYER : ConnectionType.CONSOLE;
    }

    void sendLine(String line);
}
