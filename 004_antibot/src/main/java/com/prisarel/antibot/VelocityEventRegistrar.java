/*
 * Registers the implementing listener with Velocity's event manager under the loader obtained from
 * the bootstrap object.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityEventRegistrar extends ChatMessageType2 {

    @Override
    default void registerListeners(Object bootstrap) {
        // The bootstrap argument must be a VelocityAntiBotBootstrap, or this cast throws
        // ClassCastException.
        VelocityLoader plugin = ((VelocityAntiBotBootstrap) bootstrap).getLoader();
        plugin.getServer().getEventManager().register(plugin, this);
    }
}
