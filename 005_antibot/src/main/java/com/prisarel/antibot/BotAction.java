/*
 * Platform-neutral actions against a player, kicking or showing a title, obtained through a shared
 * implementation holder.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface BotAction {

    void kick(Player player);

    void sendAction(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut);

    static BotAction getInstance() {
        return ImplHolder.getInstance();
    }
}
