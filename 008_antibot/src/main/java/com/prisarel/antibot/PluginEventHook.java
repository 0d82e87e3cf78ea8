/*
 * Its default accept casts the argument to AntiBotBootstrap, takes that bootstrap's JavaPlugin
 * loader, and registers the implementing object as a Bukkit event listener.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginEventHook extends MessageSink4, Listener {

    @Override
    default void accept(Object object) {
        JavaPlugin plugin = ((AntiBotBootstrap)object).getLoader();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
