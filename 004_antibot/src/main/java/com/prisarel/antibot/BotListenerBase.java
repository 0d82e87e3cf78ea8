/*
 * Registers each implementing listener with the proxy's plugin manager, using the plugin taken
 * from the holder.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface BotListenerBase extends PluginComponent, Listener {
    @Override
    default void register(Object holder) {
        // The holder must be a PluginHolder, or this cast throws ClassCastException.
        Plugin plugin = ((PluginHolder) holder).getLoader();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

}
