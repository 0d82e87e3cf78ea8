/*
 * Messaging contract that adds permission checks, a label and multi-line sending on top of
 * Supplier2.
 */
package com.prisarel.antibot;

public interface Messenger2 extends Supplier2 {
    boolean hasPermission(String permission);
    void send(String message);

    /**
     * Casts this to MessageSink, so an implementation that is not also a MessageSink throws
     * ClassCastException; line is written first, then each extra line in order.
     */
    default void sendAll(String line, String... lines) {
        ((MessageSink) this).write(line);
        for (String s : lines) ((MessageSink) this).write(s);
    }

    String getLabel();
}
