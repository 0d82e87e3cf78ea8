/*
 * Lets an implementing listener register itself with the Velocity event manager, with the loader
 * as its owner.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListener2 extends MessageSink4 {

    @Override
    default void accept(Object source) {
        // Any source other than this bootstrap type fails here with ClassCastException.
        AntiBotVelocityBootstrap bootstrap = (AntiBotVelocityBootstrap) source;
        VelocityLoader loader = bootstrap.getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
