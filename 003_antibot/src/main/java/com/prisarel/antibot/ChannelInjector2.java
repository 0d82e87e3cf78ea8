/*
 * Declares three operations on Netty channels: inject, which can fail with reflective exceptions;
 * attach, which takes a Channel and a ChangeListener; and eject.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;

public interface ChannelInjector2 {
    void inject() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    void attach(Channel channel, ChangeListener listener);

    void eject();
}
