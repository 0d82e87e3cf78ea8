/*
 * Lets any MessageSink4 register itself as a Velocity event listener when it is handed the
 * bootstrap object.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityRegistrable extends MessageSink4 {
    @Override
    default void accept(Object subject) {
        // The cast throws ClassCastException if accept receives anything other than an
        // AntiBotVelocityBootstrap.
        AntiBotVelocityBootstrap bootstrap = (AntiBotVelocityBootstrap) subject;
        VelocityLoader loader = bootstrap.getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
