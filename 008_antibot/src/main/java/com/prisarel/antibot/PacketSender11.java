/*
 * Forwards packets and ids to the delegate of the implementing PacketSenderOwner, through apply
 * and applyIndex.
 */
package com.prisarel.antibot;

public interface PacketSender11 {

    default void send(Packet packet) {
        ((PacketSenderOwner) this).getDelegate().apply(packet);
    }

    default void sendId(int id) {
        ((PacketSenderOwner) this).getDelegate().applyIndex(id);
    }
}
