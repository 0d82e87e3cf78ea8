/*
 * Registers the implementing object as a Velocity event listener, through the loader taken from
 * the bootstrap passed to accept.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListenerRegistrar extends MessageSink4 {

    @Override
    default void accept(Object o) {
        // An argument of any other type fails here with ClassCastException.
        AntiBotVelocityBootstrap bootstrap = (AntiBotVelocityBootstrap) o;
        VelocityLoader velocityLoader = bootstrap.getLoader();
        velocityLoader.getServer().getEventManager().register(velocityLoader, this);
    }
}
