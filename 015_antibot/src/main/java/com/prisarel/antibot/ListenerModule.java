/*
 * Lets a listener register its own Bukkit events with the bootstrap's loader plugin when called
 * back; any other argument fails the cast.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface ListenerModule extends Callback2, Listener {

    @Override
    default void accept(Object o) {
        JavaPlugin plugin = ((AbstractBukkitBootstrap) o).getLoader();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
