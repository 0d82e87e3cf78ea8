/*
 * Registers this object as a Velocity event listener with the loader's server event manager.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityRegistrar extends MessageSink4 {

    @Override
    default void accept(Object bootstrap) {
        // Any bootstrap that is not an AntiBotVelocityBootstrap makes this cast throw
        // ClassCastException.
        AntiBotVelocityBootstrap antiBotVelocityBootstrap = (AntiBotVelocityBootstrap) bootstrap;
        VelocityLoader loader = antiBotVelocityBootstrap.getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }

}
