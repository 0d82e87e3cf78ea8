/*
 * Lets an implementation register itself for Velocity events: accept casts its holder to
 * AbstractVelocityBootstrap, throwing ClassCastException for other types, then registers with the
 * loader as the plugin.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListener extends Dispatcher {

    @Override
    default void accept(Object holder) {
        AbstractVelocityBootstrap velocityHolder = (AbstractVelocityBootstrap) holder;
        VelocityLoader loader = velocityHolder.getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
