package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListener extends Listener, Dispatcher {
  @Override
  public default void accept(Object receiver) {
     Plugin plugin = ((AntiBotCore) receiver).getLoader();
     plugin.getProxy().getPluginManager().registerListener(plugin, this);
  }
}
