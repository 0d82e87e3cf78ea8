package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

/**
 * Registers this instance as a Velocity event listener, using the
 * {@link VelocityLoader} obtained from the given
 * {@link AbstractVelocityBootstrap} as the owning plugin.
 */
public interface VelocityLoaderRegistrar extends MessageKey {

    @Override
    default void accept(Object instance) {
        AbstractVelocityBootstrap bootstrap = (AbstractVelocityBootstrap) instance;
        VelocityLoader platformLoader = bootstrap.getCore();

        platformLoader.getServer()
                .getEventManager()
                .register(platformLoader, this);
    }
}
