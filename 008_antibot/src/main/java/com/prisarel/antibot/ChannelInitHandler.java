/*
 * Sets up each newly accepted proxy channel. When ProxyCompat reports rate limiting, it first
 * applies the proxy's connection throttle and fires a ClientConnectEvent, and it closes the
 * channel if either one rejects it. Otherwise it goes straight to building the pipeline. Every
 * channel that is not closed gets initPipeline with its listener info and the stored handler, and
 * then injectHandlers with the four stored collaborators.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;

import java.net.SocketAddress;

import lombok.RequiredArgsConstructor;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.event.ClientConnectEvent;
import net.md_5.bungee.netty.PipelineUtils;

/**
 * Represents intercepting of new sockets for antibot needs.
 */
@RequiredArgsConstructor
public class ChannelInitHandler implements ChannelInitListener {

  final BungeeContext context;

  final ConnectionFilter3 settings;

  final AntiBotGuard monitor;

  final CacheStore throttleHandler;

  final ChannelHandler handler;

  @Override
  public void initChannel(ChannelInitializer<Channel> initializer, Channel channel, SocketAddress address) {
    if (ProxyCompat.isRateLimited()) {
      // The throttle is checked only when one is configured, so a null throttle lets every address
      // past this step.
      if (BungeeCord.getInstance().getConnectionThrottle() != null && BungeeCord.getInstance().getConnectionThrottle().throttle(address)) {
        channel.close();
        return;
      }

      ListenerInfo info = channel.attr(PipelineUtils.LISTENER).get();
      // If any listener cancels the event, the socket closes before a pipeline is built.
      if (ProxyServer.getInstance().getPluginManager().callEvent(new ClientConnectEvent(address, info)).isCancelled()) {
        channel.close();
        return;
      }

      initPipeline(channel, info, handler);
    } else {
      initPipeline(channel, channel.attr(PipelineUtils.LISTENER).get(), handler);
    }
    // Only channels that were not closed above reach this point.
    injectHandlers(context, settings, monitor, throttleHandler, channel);
  }
}
