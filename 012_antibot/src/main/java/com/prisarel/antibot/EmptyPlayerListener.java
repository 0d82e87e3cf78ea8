/*
 * Implements PlayerListener with both callbacks left empty, so every player event passed to it is
 * ignored.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

class EmptyPlayerListener implements PlayerListener {

    @Override
    public void onPlayer(Player player) {
    }

    @Override
    public void onPlayerInfo(Player player, String packetType, String region, int chatMode, int mainHand, int displayedParts) {
    }
}
