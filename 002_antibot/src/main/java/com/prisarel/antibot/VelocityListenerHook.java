/*
 * Registers the implementing object as an event listener with the Velocity server's event manager,
 * using the loader taken from the module, which must be a VelocityBootstrap.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListenerHook extends Sink {
    @Override
    default void accept(Object module) {
        VelocityBootstrap bootstrap = (VelocityBootstrap) module;
        VelocityLoader loader = bootstrap.getVelocityLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
