/*
 * Lets a listener register itself with the proxy. accept casts its argument to
 * BungeeAntiBotBootstrap and registers this listener under the plugin that getItems returns.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListener extends Sink, Listener {
    @Override
    default void accept(Object o) {
        final Plugin plugin = ((BungeeAntiBotBootstrap)o).getItems();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
