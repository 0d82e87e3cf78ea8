/*
 * Registers the implementing listener with the proxy's plugin manager, with the plugin's loader as
 * its owner.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListener extends ServiceApi, Listener {
    @Override
    default void register(Object plugin) {
        // A non-BungeeAntiBotPlugin argument throws ClassCastException.
        BungeeAntiBotPlugin bungeePlugin = (BungeeAntiBotPlugin) plugin;
        Plugin loader = bungeePlugin.getLoader();
        loader.getProxy().getPluginManager().registerListener(loader, this);
    }
}
