package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers this object as a Bukkit event listener with the plugin taken from the argument. The
 * argument must be an AntiBotBootstrap, otherwise the cast throws ClassCastException.
 */
public interface PluginEventRegistrar2 extends MessageSink4, Listener {

    @Override
    default void accept(Object o) {
        JavaPlugin plugin = ((AntiBotBootstrap) o).getLoader();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
