/*
 * Lets a listener register itself with Bukkit when handed an AntiBotBootstrap, by passing itself
 * and that bootstrap's JavaPlugin to the server's plugin manager.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitEventRegistrar extends MessageSink4, Listener {
   @Override
   default void accept(Object loader) {
      // Any argument that is not an AntiBotBootstrap fails here with a ClassCastException.
      JavaPlugin bukkitPlugin = ((AntiBotBootstrap) loader).getLoader();
      bukkitPlugin.getServer().getPluginManager().registerEvents(this, bukkitPlugin);
   }
}
