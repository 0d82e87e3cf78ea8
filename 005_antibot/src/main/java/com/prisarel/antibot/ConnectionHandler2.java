/*
 * Declares a connect hook, a channel-and-session handler, and a reconnect that may throw
 * reflection exceptions.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;

public interface ConnectionHandler2 {

    void onConnect();

    void handle(Channel channel, ConnectionSession session);

    void reconnect() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
