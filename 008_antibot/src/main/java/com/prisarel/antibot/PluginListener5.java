/*
 * The default accept registers the implementing object as a Bukkit event listener, using the
 * JavaPlugin taken from the bootstrap passed in.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginListener5
        extends MessageSink4, Listener {

    @Override
    default void accept(Object bootstrap) {
        // Passing anything other than an AntiBotBootstrap fails here with a ClassCastException.
        AntiBotBootstrap antiBotBootstrap = (AntiBotBootstrap) bootstrap;
        JavaPlugin plugin = antiBotBootstrap.getLoader();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
