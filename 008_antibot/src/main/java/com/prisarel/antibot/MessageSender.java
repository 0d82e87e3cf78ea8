/*
 * Both default send methods cast this to ResultDelegate and forward to its delegate, so
 * implementers must also implement ResultDelegate.
 */
package com.prisarel.antibot;

public interface MessageSender {

    default void sendMessage(Packet packet) {
        ((ResultDelegate) this).getDelegate().apply(packet);
    }

    default void sendId(int col) {
        ((ResultDelegate) this).getDelegate().applyIndex(col);
    }
}
