/*
 * Hides blocked commands from the command list that the server sends a player. Each name is
 * lowercased with the English locale and then checked against the blocked set given to the
 * constructor.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandSendEvent;

public class CommandBlocker implements PluginListener {

    /**
     * Lookups always use a lowercased name, so entries only match if they are stored in lowercase.
     */
    private final Set<String> blockedCommands;

    CommandBlocker(Set<String> blockedCommands) {
        this.blockedCommands = blockedCommands;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerCommandSend(PlayerCommandSendEvent event) {
        event.getCommands().removeIf(cmd -> blockedCommands.contains(cmd.toLowerCase(Locale.ENGLISH)));
    }
}
