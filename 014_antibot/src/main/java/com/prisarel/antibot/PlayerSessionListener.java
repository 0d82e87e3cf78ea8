/*
 * Maintains the GamePlayer.keyLongH map keyed by Bukkit Player. An entry is created when the
 * player's spawn location event fires and removed when the player quits.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerQuitEvent;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

@RequiredArgsConstructor
public class PlayerSessionListener implements PluginListener {

    private final AntiBotLoader cache;
    private final Server server;

    /**
     * LOWEST priority runs this handler before other listeners of the spawn event, so the entry
     * already exists for them.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerSpawn(PlayerSpawnLocationEvent event) {
        Player player = event.getPlayer();
        // put replaces any existing entry for the same player.
        GamePlayer.keyLongH.put(player, GamePlayer.createPlayer(cache, server, player));
    }

    /**
     * MONITOR priority runs last, so other quit handlers can still look up the entry before it is
     * removed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        GamePlayer.keyLongH.remove(event.getPlayer());
    }

}
