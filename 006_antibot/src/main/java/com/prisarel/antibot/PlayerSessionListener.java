/*
 * Keeps one PlayerSender per online player in the static PlayerSender.instances map, keyed by the
 * Player object. An entry is built with the server when the player logs in and removed when they
 * quit.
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
public class PlayerSessionListener implements PluginEventRegistrar {

    private final Server server;

    /**
     * LOWEST priority runs this before other login handlers, so the sender exists by the time they
     * see the event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        PlayerSender.instances.put(player, PlayerSender.create(server, player));
    }

    /**
     * MONITOR runs last, so quit handlers at other priorities can still find the player's sender
     * before it is removed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        PlayerSender.instances.remove(event.getPlayer());
    }
}
