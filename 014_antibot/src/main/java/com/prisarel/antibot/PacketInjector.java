/*
 * Declares sending a packet on a Netty channel for a join session, and installing and removing the
 * injector.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;

public interface PacketInjector {

  void sendPacket(Channel channel, JoinSession session);

  void inject() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

  void eject();

}
