/*
 * Keeps the shared PlayerSessions table in step with who is online: a session is built and stored
 * when a player logs in and removed when that player quits.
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
public class PlayerLoginListener implements ListenerModule {
    private final Server server;

    /**
     * MONITOR priority runs this after other quit handlers, so they can still find the session.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent e) {
        PlayerSessions.sessions.remove(e.getPlayer());
    }

    /**
     * LOWEST priority runs this before other login handlers, so handlers at higher priorities can
     * already see the session.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent e) {
        Player player = e.getPlayer();
        PlayerSessions.sessions.put(player, PlayerSessions.create(this.server, player));
    }
}
