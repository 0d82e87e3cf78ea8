package com.prisarel.antibot;

public interface ServiceDelegate {

    // Implementations are expected to also be a ServiceHost.
    default void dispatch(Packet packet) {
        ((ServiceHost) this).getDelegate().accept(packet);
    }

    AntiBotLoader getDispatcher();

    /**
     * Uses the same cast as dispatch, so an implementer that is not a ServiceHost throws
     * ClassCastException.
     */
    public default void dispatchById(int packetId) {
        ((ServiceHost) this).getDelegate().accept(packetId);
    }
}
