/*
 * Defines a receiver with a prefix, a per-message check and single-line output, plus a helper that
 * sends several lines in order through sendLine.
 */
package com.prisarel.antibot;

public interface MessageReceiver3 extends Supplier2 {

    String getPrefix();

    boolean isAllowed(String msg);

    void sendLine(String msg);

    default void sendLines(String first, String... msgs) {
        ((MessageReceiver3) this).sendLine(first);
        for (String msg : msgs) ((MessageReceiver3) this).sendLine(msg);
    }
}
