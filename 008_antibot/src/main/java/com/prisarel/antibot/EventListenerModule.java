/*
 * Implements accept by casting its argument to AntiBotBootstrap and registering this object as a
 * Bukkit event listener for that bootstrap's loader plugin; any other argument type throws
 * ClassCastException.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public interface EventListenerModule extends MessageSink4, Listener {

    @Override
    default void accept(Object o) {
        JavaPlugin plugin = ((AntiBotBootstrap) o).getLoader();
        PluginManager pm = plugin.getServer().getPluginManager();
        pm.registerEvents(this, plugin);
    }
}
