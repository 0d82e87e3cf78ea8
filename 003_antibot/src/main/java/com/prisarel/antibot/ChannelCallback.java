/*
 * Registers the implementing object as a BungeeCord event listener for the plugin that a bootstrap
 * object supplies.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface ChannelCallback extends PlayerHandle, Listener {

    @Override
    default void registerWith(Object bootstrap) {
        // The cast requires the argument to be a PluginBootstrap; any other object makes this
        // throw a ClassCastException before anything is registered.
        Plugin plugin = ((PluginBootstrap) bootstrap).getPlugin();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
