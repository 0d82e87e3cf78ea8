/*
 * Registers the implementing object as a Bukkit event listener, using the plugin taken from the
 * loader.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitPluginModule extends MessageSink4, Listener {
    @Override
    default void accept(Object loader) {
        // The loader must be an AntiBotBootstrap, or a ClassCastException is thrown.
        JavaPlugin pl = ((AntiBotBootstrap) loader).getLoader();
        PluginManager pm = pl.getServer().getPluginManager();
        pm.registerEvents(this, pl);
    }
}
