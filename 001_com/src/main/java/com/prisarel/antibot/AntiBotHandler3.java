/*
 * Declares the contract for an anti-bot handler: start it, install it into the server, then handle
 * each connection's Netty channel together with its bot session.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;

public interface AntiBotHandler3 {
    void start();
    void install() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    void handleChannel(Channel channel, BotSession2 session);
}
