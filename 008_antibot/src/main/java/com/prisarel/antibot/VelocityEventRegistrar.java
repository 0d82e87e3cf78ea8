/*
 * Its default accept registers the implementing object as a Velocity event listener under the
 * bootstrap's loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityEventRegistrar extends MessageSink4 {

    @Override
    default void accept(Object holder) {
        // holder must be an AntiBotVelocityBootstrap, or this throws ClassCastException.
        VelocityLoader loader = ((AntiBotVelocityBootstrap) holder).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
