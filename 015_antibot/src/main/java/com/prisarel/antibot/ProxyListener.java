/*
 * On accept, registers itself as a listener with the proxy, using the plugin held by the given
 * AntiBotPlugin.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface ProxyListener extends Callback2, Listener {

    @Override
    default void accept(Object object) {
        Plugin bungee = ((AntiBotPlugin) object).getPlugin();
        bungee.getProxy().getPluginManager().registerListener(bungee, this);
    }

}
