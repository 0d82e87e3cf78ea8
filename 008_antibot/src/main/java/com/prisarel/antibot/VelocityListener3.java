/*
 * The default register casts the plugin to AntiBotVelocityBootstrap and registers this listener
 * with the Velocity event manager under its loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListener3 extends MessageSink4 {
   @Override
   default void register(Object plugin) {
      VelocityLoader loader = ((AntiBotVelocityBootstrap)plugin).getLoader();
      loader.getServer().getEventManager().register(loader, this);
   }
}
