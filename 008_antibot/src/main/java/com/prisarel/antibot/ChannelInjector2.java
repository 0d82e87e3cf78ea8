/*
 * Holds a Netty channel handler, a ConnectionFilter3 and a CacheStore.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;

public class ChannelInjector2 implements ChannelInitListener {
  private ConnectionFilter3 sessionHandler;
  private ChannelHandler handler;
  private CacheStore initializer;
}
