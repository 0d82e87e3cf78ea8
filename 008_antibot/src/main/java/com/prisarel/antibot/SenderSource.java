/*
 * Exposes a FileUpdater; its default methods cast this to ResultDelegate, so implementers must
 * also implement ResultDelegate.
 */
package com.prisarel.antibot;

public interface SenderSource {

    default void sendMessage(Packet packet) {
        ((ResultDelegate) this).getDelegate().apply(packet);
    }

    FileUpdater getSender();

    default void sendId(int col) {
        ((ResultDelegate) this).getDelegate().applyIndex(col);
    }
}
