/*
 * Strips blocked commands from the command list the proxy defines for a player, so those commands
 * are not offered to that player's client.
 */
package com.prisarel.antibot;

import io.github.waterfallmc.waterfall.event.ProxyDefineCommandsEvent;

import java.util.Locale;
import java.util.Set;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.event.EventHandler;

public class CommandFilter implements ListenerRegistrar {

    private final Set<String> blockedCommands;

    CommandFilter(Set<String> blockedCommands) {
        this.blockedCommands = blockedCommands;
    }

    @EventHandler(priority = -32)
    public void onDefineCommands(ProxyDefineCommandsEvent event) {
        // Only player receivers are filtered, and any other receiver gets the full list.
        if (!(event.getReceiver() instanceof ProxiedPlayer)) {
            return;
        }

        // Names are lowercased with the English locale before lookup, so the set must hold
        // lowercase names. Removing through values() deletes the matching map entries.
        event.getCommands().values().removeIf(command -> blockedCommands.contains(command.getName().toLowerCase(Locale.ENGLISH)));
    }

}
