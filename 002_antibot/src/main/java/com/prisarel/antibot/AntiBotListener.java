/*
 * Lets any implementer register itself for Bukkit events, using the plugin that the given
 * BukkitBootstrap's getSettings returns.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface AntiBotListener
extends Sink,
Listener {
    @Override
    default public void accept2(Object object) {
        JavaPlugin javaPlugin = ((BukkitBootstrap)object).getSettings();
        javaPlugin.getServer().getPluginManager().registerEvents(this, javaPlugin);
    }
}
