/*
 * No-op BotAction: both sendAction and kick ignore every argument and do nothing.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

class EmptyPlayerListener implements BotAction {

    @Override
    public void sendAction(Player player, String action, String button, int tick, int windowId, int slot) {

    }

    @Override
    public void kick(Player player) {

    }
}
