/*
 * Sends packets to a player's connection through BukkitReflection, but only while that player is
 * online.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.reflection.BukkitReflection;

class PacketSender9 implements PacketSender7 {

    final BukkitPlayer session;
    /**
     * Integer.reverse(0) is 0, so the loop starts at the first extra packet.
     */
    static int startIndex = Integer.reverse(0);
    static int extraCount = Integer.reverse(0);

    PacketSender9(BukkitPlayer session) {
        this.session = session;
    }

    @Override
    public void sendPacket(Object packet, Object... packets) {
        if (session.player.isOnline()) {
            BukkitReflection.sendPacket(session.player, packet);

            for (int i = startIndex; i < packets.length; i++) {
                // extraCount is 0, so each recursive call receives an empty array and sends just
                // its one packet.
                sendPacket(packets[i], new Object[extraCount]);
            }
        }
    }
}
