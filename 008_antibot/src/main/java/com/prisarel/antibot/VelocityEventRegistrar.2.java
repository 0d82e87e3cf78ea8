/*
 * Registers the implementing object with Velocity's event manager under the loader, and accept
 * needs an AntiBotVelocityBootstrap or the cast throws.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityEventRegistrar extends MessageSink4 {

    @Override
    default void accept(Object bootstrap) {
        VelocityLoader loader = ((AntiBotVelocityBootstrap) bootstrap).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
