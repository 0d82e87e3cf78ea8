/*
 * Contract for hooking into Netty: install may fail with reflective exceptions, uninstall removes
 * it, injectChannel attaches a MessageFilter.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;

public interface ChannelInjector {
    void install() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    void uninstall();

    void injectChannel(Channel channel, MessageFilter messageFilter);

}
