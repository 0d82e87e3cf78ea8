/*
 * Registers the listener with the Velocity event manager, with the bootstrap's loader as owner. A
 * plugin that is not AntiBotVelocityBootstrap throws ClassCastException.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListener4 extends MessageSink4 {
    @Override
    default void accept(Object plugin) {
        VelocityLoader loader = ((AntiBotVelocityBootstrap) plugin).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
