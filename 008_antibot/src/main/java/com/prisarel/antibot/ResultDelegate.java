/*
 * Passes packets and indices on to the AntiBotLoader from getDelegate, looking it up on each call.
 */
package com.prisarel.antibot;

public interface ResultDelegate {

    AntiBotLoader getDelegate();

    default void apply(Packet packet) {
        getDelegate().process(packet);
    }

    default void applyIndex(int index) {
        getDelegate().processIndex(index);
    }
}
