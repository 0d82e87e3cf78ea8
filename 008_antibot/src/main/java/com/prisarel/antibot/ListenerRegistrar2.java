/*
 * Default accept registers this listener with the proxy plugin manager under the BungeeBootstrap
 * argument's plugin; other argument types fail the cast.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface ListenerRegistrar2 extends MessageSink4, Listener {

    @Override
    default void accept(Object b) {
        Plugin loader = ((BungeeBootstrap) b).getLoader();
        loader.getProxy().getPluginManager().registerListener(loader, this);
    }
}
