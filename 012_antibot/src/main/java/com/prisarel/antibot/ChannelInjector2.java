/*
 * Contract to bind a ClientSession3 to a Netty Channel, run a hook whose reflective failures
 * propagate, and release.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;

public interface ChannelInjector2 {

    void inject(Channel channel, ClientSession3 clientSession);

    void invokeHook() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    void release();
}
