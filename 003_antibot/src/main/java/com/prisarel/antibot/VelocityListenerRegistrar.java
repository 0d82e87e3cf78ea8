/*
 * Registers the implementing object as an event listener with the Velocity server that the
 * plugin's loader exposes.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListenerRegistrar extends PlayerHandle {

    @Override
    default void register2(Object plugin) {
        // The plugin must be an AbstractAntiBotPlugin, or this cast throws ClassCastException.
        AbstractAntiBotPlugin abstractPlugin = (AbstractAntiBotPlugin) plugin;
        VelocityLoader loader = abstractPlugin.getLoader();
        // The loader is passed as the owning plugin, and this object is the listener.
        loader.getServer().getEventManager().register(loader, this);
    }
}
