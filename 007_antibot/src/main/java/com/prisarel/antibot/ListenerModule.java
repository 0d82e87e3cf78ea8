/*
 * Lets a ChannelDirection register itself as a Bukkit event listener by handing itself to the
 * plugin manager of the plugin that a BukkitBootstrap holds.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface ListenerModule extends ChannelDirection, Listener {

    @Override
    default void register(Object plugin) {
        // The cast is unconditional, so any argument that is not a BukkitBootstrap fails with
        // ClassCastException.
        JavaPlugin p = ((BukkitBootstrap) plugin).getPlugin();
        p.getServer().getPluginManager().registerEvents(this, p);
    }
}
