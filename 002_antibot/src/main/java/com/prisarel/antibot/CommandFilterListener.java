/*
 * Hides blocked commands from the command list the proxy defines for a player, using a name set
 * given at construction.
 */
package com.prisarel.antibot;

import io.github.waterfallmc.waterfall.event.ProxyDefineCommandsEvent;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class CommandFilterListener implements PluginListener {

    private final Set<String> blockedCommands;

    @EventHandler(priority = -32)
    public void onDefineCommands(ProxyDefineCommandsEvent event) {
        if (!(event.getReceiver() instanceof ProxiedPlayer)) {
            return;
        }

        Map<String, Command> commands = event.getCommands();
        // Names are lowercased with the English locale, so the set must hold lowercase names;
        // removing through values() edits the event's map in place.
        commands.values().removeIf(command -> blockedCommands.contains(command.getName().toLowerCase(Locale.ENGLISH)));
    }
}
