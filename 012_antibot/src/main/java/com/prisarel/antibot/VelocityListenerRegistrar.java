/*
 * Registers the implementing object as a Velocity event listener, with the core's loader as owning
 * plugin.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListenerRegistrar extends ListenerFactory {

    @Override
    default void register2(Object core) {
        // Assumes core is a PluginCore; any other object throws ClassCastException.
        VelocityLoader loader = ((PluginCore) core).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
