/*
 * Registers the implementing object as a Velocity event listener, owned by the plugin's loader,
 * through the server's event manager.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityRegistrar extends ChannelDirection {

    @Override
    default void registerListener(final Object plugin) {
        final VelocityLoader velocityLoader = ((AntiBotCore) plugin).getLoader();
        velocityLoader.getServer().getEventManager().register(velocityLoader, this);
    }
}
