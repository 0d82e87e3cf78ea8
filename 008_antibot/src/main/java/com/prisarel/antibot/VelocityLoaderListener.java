/*
 * Registers its implementer as a Velocity event listener once it is handed the bootstrap.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityLoaderListener extends MessageSink4 {

  @Override
  default void accept(Object proxyHolder) {
    // Any other argument type makes this cast throw ClassCastException.
    AntiBotVelocityBootstrap antiBotVelocityBootstrap = (AntiBotVelocityBootstrap) proxyHolder;
    VelocityLoader loader = antiBotVelocityBootstrap.getLoader();
    loader.getServer().getEventManager().register(loader, this);
  }
}
