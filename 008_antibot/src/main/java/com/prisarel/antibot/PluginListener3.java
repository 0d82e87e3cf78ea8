/*
 * Registers the listener itself with BungeeCord's plugin manager when accept is called. The
 * argument must be a BungeeBootstrap; any other type fails with a ClassCastException.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public interface PluginListener3 extends MessageSink4, Listener {

    @Override
    default void accept(Object object) {
        BungeeBootstrap loader = (BungeeBootstrap) object;
        Plugin inst = loader.getLoader();
        PluginManager manager = inst.getProxy().getPluginManager();
        manager.registerListener(inst, this);
    }

}
