/*
 * Registers this listener with the Velocity server's event manager, under the loader taken from
 * the VelocityBootstrap passed in.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListener extends EventType {
   @Override
   default void registerListeners(Object object) {
      // Throws ClassCastException when the object is not a VelocityBootstrap.
      VelocityLoader loader = ((VelocityBootstrap) object).getLoader();
      loader.getServer().getEventManager().register(loader, this);
   }
}
