package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListener2 extends MessageSink4, Listener {

    @Override
    default void accept(Object target) {
        BungeeBootstrap bootstrap = (BungeeBootstrap) target;
        Plugin plugin = bootstrap.getLoader();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
