/*
 * Registers the implementing listener with Bukkit's plugin manager for the plugin that a
 * PluginBootstrap payload returns from getCore.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginEventListener extends Listener2, Listener {

    @Override
    default void accept(Object payload) {
        JavaPlugin plugin = ((PluginBootstrap)payload).getCore();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

}
