/*
 * Registers the implementing listener with Bukkit's plugin manager, owned by the JavaPlugin that
 * the AntiBotLoader passed to accept returns.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginListener extends ObjectHandler, Listener {

    @Override
    default void accept(Object o) {
        JavaPlugin plugin = ((AntiBotLoader) o).getConfig2();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

}
