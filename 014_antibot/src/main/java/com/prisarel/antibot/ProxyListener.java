/*
 * Platform listener whose default accept takes a BaseVelocityBootstrap, gets its loader and
 * registers this listener with that server's event manager.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface ProxyListener
        extends PlatformListener {

    @Override
    default void accept(Object object) {
        VelocityLoader velocityLoader = ((BaseVelocityBootstrap) object).getLoader();
        velocityLoader.getServer().getEventManager().register(velocityLoader, this);
    }

}
