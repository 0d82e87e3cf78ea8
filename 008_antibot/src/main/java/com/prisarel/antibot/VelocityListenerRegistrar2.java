/*
 * Lets a listener register itself with Velocity's event manager when it is handed the bootstrap
 * object.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListenerRegistrar2 extends MessageSink4 {

    @Override
    default void accept(Object object) {
        // The argument must be an AntiBotVelocityBootstrap; any other object fails the cast with
        // ClassCastException.
        VelocityLoader loader = ((AntiBotVelocityBootstrap) object).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
