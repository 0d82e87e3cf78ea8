/*
 * Lets a listener register itself. accept treats its argument as a BungeeBootstrap and registers
 * this with the proxy's plugin manager under that bootstrap's plugin.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListenerRegistrar extends MessageSink4, Listener {
   @Override
   default void accept(Object bootstrap) {
      // Any argument that is not a BungeeBootstrap throws ClassCastException here.
      Plugin plugin = ((BungeeBootstrap)bootstrap).getLoader();
      plugin.getProxy().getPluginManager().registerListener(plugin, this);
   }
}
