/*
 * Default methods forward packets and codes to a delegate, so implementations must also implement
 * ResultDelegate.
 */
package com.prisarel.antibot;

public interface PacketSender3 {

    AntiBotLoader getWriter();

    default void sendPacket(Packet packet) {
        ((ResultDelegate) this).getDelegate().apply(packet);
    }

    default void sendCode(int code) {
        ((ResultDelegate) this).getDelegate().applyIndex(code);
    }
}
