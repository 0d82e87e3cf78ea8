/*
 * Default handler that registers the implementing listener for Bukkit events under the plugin
 * taken from a ChannelHolder.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginListener extends ResultCallback, Listener {

  @Override
  default void handle(Object holder) {
    JavaPlugin plugin = ((ChannelHolder) holder).getBukkitLoader();
    plugin.getServer().getPluginManager().registerEvents(PluginListener.this, plugin);
  }
}
