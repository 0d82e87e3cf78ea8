/*
 * Gives any Bukkit listener a default register that takes the plugin from an AntiBotBootstrap and
 * registers this object's event handlers with it.
 */
package com.prisarel.antibot;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface ListenerRegistrar5 extends MessageSink4, Listener
{
    @Override
    default void register(final Object object)
    {
        // The argument must be an AntiBotBootstrap, or the cast throws.
        final JavaPlugin loader = ((AntiBotBootstrap)object).getLoader();
        loader.getServer().getPluginManager().registerEvents(this, loader);
    }
}
