/*
 * Adds a default that registers the implementing object as a Velocity event listener owned by the
 * core's VelocityLoader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListenerRegistrar
extends PluginModule {
    @Override
    default public void registerListener2(Object core) {
        VelocityLoader loader = ((VelocityBootstrap)core).getLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
