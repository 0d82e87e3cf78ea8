package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitEventRegistrar3 extends MessageSink4, Listener {
    @Override
    default void accept(Object t) {
        JavaPlugin plugin = ((AntiBotBootstrap)t).getLoader();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
