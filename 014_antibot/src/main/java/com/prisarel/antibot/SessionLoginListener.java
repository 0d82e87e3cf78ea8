/*
 * Keeps the shared GamePlayer.players map in step with who is online: an entry is created when a
 * player logs in and removed when that player quits.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@RequiredArgsConstructor
public class SessionLoginListener implements PluginListener {

    private final AntiBotLoader sessionStore;
    private final Server server;

    /**
     * LOWEST runs first, so the GamePlayer exists before handlers at higher priorities see the
     * login.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(PlayerLoginEvent e) {
        Player player = e.getPlayer();
        GamePlayer.players.put(player, GamePlayer.createPlayer(sessionStore, server, player));
    }

    /**
     * MONITOR runs last, so other quit handlers can still read the entry.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        GamePlayer.players.remove(e.getPlayer());
    }
}
