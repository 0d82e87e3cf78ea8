/*
 * Registers the implementing BungeeCord listener with the proxy's plugin manager when accept
 * receives the bootstrap object.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface ListenerRegistrar3 extends MessageSink4, Listener {
    @Override
    default void accept(Object data) {
        // The argument must be a BungeeBootstrap.
        Plugin plugin = ((BungeeBootstrap) data).getLoader();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
