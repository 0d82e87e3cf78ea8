/*
 * Registers the implementing object as a Velocity event listener when handle receives the plugin
 * bootstrap.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityRegistrar extends ResultCallback {
    @Override
    default void handle(Object plugin) {
        // Any other argument type makes this cast throw ClassCastException.
        VelocityAntiBotBootstrap bootstrap = (VelocityAntiBotBootstrap) plugin;
        VelocityLoader loader = bootstrap.getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
