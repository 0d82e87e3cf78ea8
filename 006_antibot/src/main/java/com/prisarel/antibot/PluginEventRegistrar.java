/*
 * The default accept casts its argument to AntiBotPlugin2 and registers this listener with the
 * server's plugin manager under its Bukkit plugin.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginEventRegistrar extends ObjectConsumer, Listener {
    @Override
    default void accept(Object raw) {
        // Any other argument type fails here with a ClassCastException.
        AntiBotPlugin2 plugin = (AntiBotPlugin2) raw;
        JavaPlugin bukkitPlugin = plugin.getBukkitLoader();
        bukkitPlugin.getServer().getPluginManager().registerEvents(this, bukkitPlugin);
    }
}
