/*
 * Registers the implementing object as a BungeeCord event listener, using the plugin taken from
 * the BungeeBootstrap passed in.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface BungeeRegistrable extends ListenerFactory, Listener {
  @Override
  default void register2(Object object) {
    Plugin plugin = ((BungeeBootstrap)object).getSettingsView();
    plugin.getProxy().getPluginManager().registerListener(plugin, this);
  }
}
