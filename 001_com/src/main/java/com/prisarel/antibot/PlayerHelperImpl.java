/*
 * Sends one or more BungeeCord packets through connection.PluginAccess, doing nothing while it
 * reports no connection.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class PlayerHelperImpl implements PlayerHelper {

    final ProxyPlayerFactory connection;
    private static int startIndex = Integer.reverse(0);

    PlayerHelperImpl(ProxyPlayerFactory connection) {
        this.connection = connection;
    }

    @Override
    public void sendPacket(Object packetObject, Object... otherPacketObjects) {
        if (connection.PluginAccess.isConnected()) {
            DefinedPacket packet = (DefinedPacket) packetObject;
            connection.PluginAccess.unsafe().sendPacket(packet);

            // startIndex is Integer.reverse(0), which is 0, so every extra packet is sent in order
            // after the first; each must be a DefinedPacket.
            for (int i = startIndex; i < otherPacketObjects.length; i++) {
                DefinedPacket otherPacket = (DefinedPacket) otherPacketObjects[i];
                connection.PluginAccess.unsafe().sendPacket(otherPacket);
            }
        }
    }

}
