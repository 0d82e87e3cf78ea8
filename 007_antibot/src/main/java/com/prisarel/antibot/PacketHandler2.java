/*
 * Declares three callbacks: an open hook, a retry hook that may throw checked reflection
 * exceptions, and a handler given a Netty channel with its session.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;

public interface PacketHandler2 {
    void onOpen();

    /**
     * Callers must catch or declare these three reflection exceptions.
     */
    void onRetry()
            throws  IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    void handle(Channel channel, ConnectionSession session);
}
