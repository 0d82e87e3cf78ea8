/*
 * Declares filtered, prefix-aware message sending on top of Supplier2.
 */
package com.prisarel.antibot;

public interface MessageDispatcher extends Supplier2 {

    boolean isAllowed(String message);

    /**
     * Writes the prefix and then each message in order through MessageSink5; with no messages,
     * only the prefix is written.
     */
    default void sendMessages(String prefix, String... messages) {
        ((MessageSink5) this).write(prefix);
        for (String message : messages) {
            ((MessageSink5) this).write(message);
        }
    }

    String getPrefix();

    void sendMessage(String prefix);
}
