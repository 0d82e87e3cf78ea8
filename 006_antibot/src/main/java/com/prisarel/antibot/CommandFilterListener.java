/*
 * Strips blocked names from the command list sent to each player.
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
public class CommandFilterListener implements PluginEventRegistrar {

    private final Set<String> blockedCommands;

    @EventHandler(priority = EventPriority.LOW)
    public void onCommandSend(PlayerCommandSendEvent event) {
        // Names are lowercased in the English locale before lookup, so entries must be lowercase:
        // "Ban" is dropped only if "ban" is in the set.
        event.getCommands().removeIf(cmd -> blockedCommands.contains(cmd.toLowerCase(Locale.ENGLISH)));
    }
}
