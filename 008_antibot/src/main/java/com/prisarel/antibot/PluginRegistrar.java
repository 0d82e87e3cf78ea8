/*
 * Implementers get listener registration through the default accept, which needs a BungeeBootstrap
 * argument.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * Registers this listener with the proxy's plugin manager.
 */
public interface PluginRegistrar extends MessageSink4, Listener {

    @Override
    default void accept(Object b) {
        // Any other argument type throws ClassCastException here.
        Plugin loader = ((BungeeBootstrap) b).getLoader();
        loader.getProxy().getPluginManager().registerListener(loader, this);
    }
}
