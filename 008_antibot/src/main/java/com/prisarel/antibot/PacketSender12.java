/*
 * Sends packets to a BungeeCord player through its unsafe channel, then sends each extra packet by
 * recursion; nothing at all is sent while the player is disconnected.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class PacketSender12 implements PacketSender7 {

    final BungeePlayer owner;
    static int extraCount = Integer.reverse(0);
    static int startIndex = Integer.reverse(0);

    PacketSender12(BungeePlayer owner) {
        this.owner = owner;
    }

    @Override
    public void sendPacket(Object packet, Object... others) {
        if (owner.player.isConnected()) {
            owner.player.unsafe().sendPacket((DefinedPacket) packet);
            int length = others.length;
            // Both static counters are the reverse of zero, which is zero, so every extra packet
            // is sent and each recursive call gets an empty extras array.
            for (int index = startIndex; index < length; index++) {
                sendPacket(others[index], new Object[extraCount]);
            }
        }
    }
}
