/*
 * Lets a listener register itself with the proxy's plugin manager when handed the bootstrap, so
 * its event handlers start receiving events.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface ListenerRegistrar extends ResultCallback, Listener {
   @Override
   default void handle(Object bootstrap) {
      // Throws ClassCastException unless the argument is a BungeeBootstrap.
      Plugin plugin = ((BungeeBootstrap)bootstrap).getPlugin();
      plugin.getProxy().getPluginManager().registerListener(plugin, this);
   }
}
