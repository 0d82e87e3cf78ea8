package com.prisarel.antibot;

/**
 * Implementers must also be ResultDelegate; forward casts this and otherwise throws
 * ClassCastException.
 */
public interface ForwardingSender {

    /**
     * Passes the packet to this sender's delegate.
     * @param packet to send
     */
    default void forward(Packet packet) {
        ((ResultDelegate) this).getDelegate()
            .apply(packet);
    }

}
