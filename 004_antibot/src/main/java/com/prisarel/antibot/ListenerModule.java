/*
 * Mixes in Bukkit listener registration, so implementers get their event handlers registered when
 * register is called.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface ListenerModule extends ChatMessageType2, Listener {

    @Override
    default void register(Object loader) {
        // loader must be an AntiBotBootstrap2, or the cast throws ClassCastException.
        JavaPlugin plugin = ((AntiBotBootstrap2) loader).getLoader();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
