/*
 * Adds BungeeCord's Listener type to MessageSink4, so accepting a bootstrap object registers the
 * implementing object as a proxy event listener.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListener4 extends MessageSink4, Listener {

    @Override
    default void accept(Object bootstrap) {
        // The argument must be a BungeeBootstrap, or this cast throws ClassCastException.
        Plugin plugin = ((BungeeBootstrap) bootstrap).getLoader();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
