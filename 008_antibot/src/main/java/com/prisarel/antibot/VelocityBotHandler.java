/*
 * Registers the implementer as a Velocity event listener, with the bootstrap's loader as the
 * owning plugin. A source that is not an AntiBotVelocityBootstrap throws ClassCastException.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityBotHandler extends MessageSink4 {

    @Override
    default void accept(Object source) {
        VelocityLoader loader = ((AntiBotVelocityBootstrap) source).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
