/*
 * Lets a Registrable that is also a Bukkit Listener register itself. setAttribute casts its
 * argument to PluginBootstrap, so any other type throws ClassCastException, and then registers
 * this listener with that plugin's event manager.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginListenerModule extends Registrable, Listener {

    @Override
    default void setAttribute(Object bootstrap) {
        PluginBootstrap pluginBootstrap = (PluginBootstrap) bootstrap;
        JavaPlugin plugin = pluginBootstrap.getSettingsView();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
