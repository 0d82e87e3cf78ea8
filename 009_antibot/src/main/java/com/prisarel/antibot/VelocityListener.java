package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

/**
 * register2 casts plugin to CommandSender2 and registers this listener with the Velocity event
 * manager under its loader.
 */
public interface VelocityListener extends ChatMessageType2 {

      @Override
      default void register2(Object plugin) {
            VelocityLoader velocityLoader = ((CommandSender2) plugin).getVelocityLoader();
            velocityLoader.getServer().getEventManager().register(velocityLoader, this);
      }

}
