/*
 * Registers the implementing listener with Bukkit when accepted; a non-PluginBootstrap argument
 * makes the cast throw ClassCastException.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginListenerModule extends Dispatcher, Listener {

    @Override
    default void accept(Object supplier) {
        JavaPlugin plugin = ((PluginBootstrap) supplier).getBukkitPlugin();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
