/*
 * Default methods that forward packets and numeric status codes to the delegate. Implementors must
 * also be ConnectionContext, or the casts throw ClassCastException.
 */
package com.prisarel.antibot;

public interface MessageSender5 {
    default void send(Packet packet) {
        ((ConnectionContext)this).getDelegate().apply(packet);
    }

    default void sendStatus(int result) {
        ((ConnectionContext)this).getDelegate().applyIndex(result);
    }
}
