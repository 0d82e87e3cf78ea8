/*
 * Removes blocked command names from the command list Bukkit sends to each player.
 */
package com.prisarel.antibot;

import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandSendEvent;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class CommandSendListener implements PluginListener {

    private final Set<String> blockedCommands;

    @EventHandler(priority = EventPriority.LOW)
    public void onCommandSend(PlayerCommandSendEvent event) {
        // Each name is lowercased with the English locale before lookup, so the set must hold
        // lowercase entries; a stored "Foo" would never match.
        event.getCommands().removeIf(s -> blockedCommands.contains(s.toLowerCase(Locale.ENGLISH)));
    }

}
