/*
 * Lets a listener register itself with BungeeCord when accepted, using the plugin taken from the
 * bootstrap passed in.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface AutoRegisterListener extends MessageKey, Listener {

    @Override
    default void accept(Object obj) {
        Plugin plugin = ((AbstractBootstrap) obj).getPlugin();
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

}
