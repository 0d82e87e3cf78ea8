/*
 * Keeps BukkitPlayer.cache in step with who is online by building and storing a wrapper when a
 * player logs in and removing it when they quit.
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
public class LoginQuitListener implements AutoRegisterListener {

    private final Server server;

    /**
     * MONITOR priority removes the entry only after every other quit handler has run, so those
     * handlers can still find the player in the cache.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayer.cache.remove(event.getPlayer());
    }

    /**
     * LOWEST priority stores the wrapper before other login handlers run, so they can already look
     * it up.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        BukkitPlayer.cache.put(player, BukkitPlayer.create(server, player));
    }
}
