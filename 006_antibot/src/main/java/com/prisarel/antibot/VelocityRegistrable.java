/*
 * Registers the implementing object as a listener with Velocity's event manager, using the plugin
 * taken from the VelocityAntiBot it is given; any other argument type fails the cast with
 * ClassCastException.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityRegistrable extends ObjectConsumer {

    @Override
    default void register(Object object) {
        VelocityAntiBot velocityAntiBot = (VelocityAntiBot) object;
        VelocityLoader plugin = velocityAntiBot.getLoader();
        plugin.getServer().getEventManager().register(plugin, this);
    }
}
