/*
 * Lets a listener register itself for Bukkit events on the plugin when handed the bootstrap
 * object.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginEventRegistrar extends MessageSink4, Listener {

    @Override
    default void accept(Object object) {
        // Any argument that is not an AntiBotBootstrap throws ClassCastException here.
        AntiBotBootstrap container = (AntiBotBootstrap) object;
        JavaPlugin loader = container.getLoader();
        loader.getServer().getPluginManager().registerEvents(this, loader);
    }

}
