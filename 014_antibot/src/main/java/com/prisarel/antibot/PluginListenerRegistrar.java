/*
 * Lets an implementer register itself as a BungeeCord event listener: accept expects an
 * AbstractBootstrap and registers this object under that bootstrap's plugin.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListenerRegistrar extends ObjectHandler, Listener {

    @Override
    default void accept(Object object) {
        Plugin bungeePlugin = ((AbstractBootstrap) object).getPlugin();
        bungeePlugin.getProxy().getPluginManager().registerListener(bungeePlugin, this);
    }
}
