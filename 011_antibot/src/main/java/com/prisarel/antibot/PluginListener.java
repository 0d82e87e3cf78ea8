/*
 * Registers the implementing listener with the BungeeCord plugin manager, taking the plugin from
 * the platform object, which must be a BungeeBootstrap or the cast throws.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListener extends ChannelCallback, Listener {
    @Override
    default void registerListener2(Object plat) {
        BungeeBootstrap bootstrap = (BungeeBootstrap) plat;
        Plugin plugin = bootstrap.getScheduler();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
