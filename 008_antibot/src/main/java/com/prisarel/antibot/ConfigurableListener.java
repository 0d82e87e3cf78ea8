/*
 * Registers this listener with the server's plugin manager when accepted, using the bootstrap's
 * loader plugin as owner.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface ConfigurableListener extends MessageSink4, Listener {
    @Override
    default void accept(Object object) {
        // The argument must be an AntiBotBootstrap, or the cast throws ClassCastException.
        AntiBotBootstrap plugin = (AntiBotBootstrap) object;
        JavaPlugin loader = plugin.getLoader();
        loader.getServer().getPluginManager().registerEvents(this, loader);
    }
}
