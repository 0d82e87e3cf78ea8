/*
 * Lets a Velocity listener register itself: accept casts the object to AbstractVelocityAntiBot,
 * and a ClassCastException follows for any other type, then registers this listener under its
 * loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

public interface VelocityListener extends Callback2 {

    @Override
    default void accept(Object antiBotObject) {
        AbstractVelocityAntiBot antiBot = (AbstractVelocityAntiBot) antiBotObject;
        VelocityLoader loader = antiBot.getVelocityLoader();
        loader.getServer().getEventManager().register(loader, this);
    }
}
