/*
 * Keeps one wrapper per online player: each login builds it through PlayerFactory.create and
 * stores it keyed by the Player, and each quit removes it.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@AllArgsConstructor
public class AntiBotListener2 implements PluginEventListener {
    private final PluginBootstrap plugin;
    private final Server server;

    /**
     * LOWEST priority runs before other login handlers, so they can already find the wrapper.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        PlayerFactory.wrappers.put(player, PlayerFactory.create(plugin, server, player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        PlayerFactory.wrappers.remove(event.getPlayer());
    }
}
