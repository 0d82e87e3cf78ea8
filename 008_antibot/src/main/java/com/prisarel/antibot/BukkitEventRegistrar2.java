/*
 * Registers the implementing listener with the server's plugin manager when accepted, casting the
 * argument to AntiBotBootstrap to reach its JavaPlugin.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitEventRegistrar2 extends ObjectConsumer, Listener {

    @Override
    default void accept(Object bootstrap) {
        JavaPlugin plugin = ((AntiBotBootstrap) bootstrap).getLoader();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
