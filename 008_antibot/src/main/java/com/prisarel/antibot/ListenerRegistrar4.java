/*
 * Lets a BungeeCord listener register itself with the plugin manager when it is accepted.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface ListenerRegistrar4 extends MessageSink4, Listener {
    @Override
    default void accept(Object b) {
        // The argument must be a BungeeBootstrap, or this cast throws ClassCastException.
        Plugin proxy = ((BungeeBootstrap)b).getLoader();
        proxy.getProxy().getPluginManager().registerListener(proxy, this);
    }
}
