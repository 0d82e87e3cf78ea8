/*
 * Declares how channels are hooked: onChannel pairs a Netty Channel with a SessionGuard, and
 * install may fail with reflection exceptions.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;

public interface ChannelInjector {

    void onChannel(Channel channel, SessionGuard handler);

    void start();

    void install() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
