/*
 * Lets an implementor register itself as a BungeeCord listener when accept receives the
 * BungeeBootstrap holding the plugin.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface ListenerRegistrar extends MessageSink4, Listener {

    @Override
    default void accept(Object instance) {
        Plugin plugin = ((BungeeBootstrap) instance).getLoader();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
