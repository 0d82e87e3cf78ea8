/*
 * Lets a MessageSink4 register itself with Velocity's event manager when it is given the bootstrap
 * object.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListener extends MessageSink4 {

    @Override
    default void accept(Object obj) {
        // Any argument other than an AntiBotVelocityBootstrap makes this cast throw
        // ClassCastException.
        VelocityLoader loader = ((AntiBotVelocityBootstrap) obj).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
