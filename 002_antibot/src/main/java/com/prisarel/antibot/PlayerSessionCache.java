/*
 * Keeps PlayerResolver.senderCache in step with who is online. On join it stores a session built
 * from the storage, the server and the player, at LOWEST priority so it runs before other
 * handlers. On quit it removes the entry at MONITOR priority, so it runs after the others.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@RequiredArgsConstructor
public class PlayerSessionCache implements AntiBotListener {

    private final Storage items;
    private final Server server;

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerResolver.senderCache.put(player, PlayerResolver.createSession(items, server, player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        PlayerResolver.senderCache.remove(event.getPlayer());
    }
}
