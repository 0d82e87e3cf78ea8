/*
 * Lets a listener register itself with the BungeeCord proxy's plugin manager once it is given a
 * bootstrap.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface BungeeListener extends MessageSink4, Listener {

    @Override
    default void accept(Object bootstrap) {
        // The cast throws ClassCastException unless the bootstrap is a BungeeBootstrap.
        Plugin plugin = ((BungeeBootstrap) bootstrap).getLoader();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

}
