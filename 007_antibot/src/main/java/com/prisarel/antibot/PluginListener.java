/*
 * Gives listeners a default way to register themselves with the proxy's plugin manager.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListener extends CommandList, Listener {
    @Override
    default void registerPluginListener(Object lc) {
        // The argument must be a BungeeAntiBotPlugin, otherwise this cast throws
        // ClassCastException.
        Plugin plugin = ((BungeeAntiBotPlugin) lc).getLoader();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
