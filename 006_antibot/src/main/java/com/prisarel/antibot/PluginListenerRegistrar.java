/*
 * Lets an implementing listener register itself with the proxy's plugin manager, under the plugin
 * that a ProxyBridge passed as self supplies.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface PluginListenerRegistrar
extends ObjectConsumer,
Listener {
    @Override
    default public void registerListener2(Object self) {
        // Throws ClassCastException if self is not a ProxyBridge.
        ProxyBridge proxyBridge = (ProxyBridge)self;
        Plugin plugin = proxyBridge.getBungeeLoader();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
