/*
 * The default accept casts its argument to AntiBotVelocityBootstrap, takes its VelocityLoader, and
 * registers this object as a listener with the server's event manager, passing the loader as the
 * plugin.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface EventRegistrar
        extends MessageSink4 {

    @Override
    default void accept(Object proxy) {
        // Any other argument type fails here with a ClassCastException.
        VelocityLoader loader = ((AntiBotVelocityBootstrap) proxy).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
