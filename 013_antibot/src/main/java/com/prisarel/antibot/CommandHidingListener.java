/*
 * Removes configured commands from the command list the proxy defines for a player. Names are
 * compared in lower case under the English locale.
 */
package com.prisarel.antibot;

import io.github.waterfallmc.waterfall.event.ProxyDefineCommandsEvent;

import java.util.Locale;
import java.util.Set;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.event.EventHandler;

public class CommandHidingListener implements PluginListener {
    private final Set<String> hiddenCommands;

    @EventHandler(priority = -32)
    public void onDefineCommands(ProxyDefineCommandsEvent event) {
        // Only player receivers are filtered; any other receiver keeps the full list.
        if (!(event.getReceiver() instanceof ProxiedPlayer)) return;
        // Command names are lowered before lookup, so the set must hold lower-case names or those
        // entries never match.
        event.getCommands().values().removeIf(cmd -> hiddenCommands.contains(cmd.getName().toLowerCase(Locale.ENGLISH)));
    }

    CommandHidingListener(Set<String> hiddenCommands) {
        // The set is stored as passed, so later changes to it affect filtering.
        this.hiddenCommands = hiddenCommands;
    }
}
