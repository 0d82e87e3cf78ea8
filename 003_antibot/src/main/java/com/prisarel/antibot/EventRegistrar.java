/*
 * Registers the implementing listener with Bukkit. The argument must be an AntiBotPlugin2, and its
 * getDatabase result is the JavaPlugin used for registration; any other argument throws
 * ClassCastException.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface EventRegistrar extends PlayerHandle, Listener {

    @Override
    default void registerWith(Object plugin) {
        org.bukkit.plugin.java.JavaPlugin javaPlugin = ((com.prisarel.antibot.AntiBotPlugin2) plugin).getDatabase();
        javaPlugin.getServer().getPluginManager().registerEvents(this, javaPlugin);
    }
}
