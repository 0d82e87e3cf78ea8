/*
 * Adds an extra handler and per-connection setup to the proxy's channel initialization for each
 * new connection. The configuration, cache and handler objects are passed in once at construction
 * and shared by every channel.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;

import java.net.SocketAddress;

import net.md_5.bungee.netty.PipelineUtils;

public class PipelineInjector2 implements ChannelInitListener {

    final AntiBotGuard proxyConfig;
    final CacheStore connectionInfo;
    final BungeeContext proxyServer;
    final ChannelHandler handler;
    final ConnectionFilter3 listenerConfig;

    public PipelineInjector2(BungeeContext proxyServer, ConnectionFilter3 listenerConfig, AntiBotGuard proxyConfig, CacheStore connectionInfo, ChannelHandler handler) {
        this.proxyServer = proxyServer;
        this.listenerConfig = listenerConfig;
        this.proxyConfig = proxyConfig;
        this.connectionInfo = connectionInfo;
        this.handler = handler;
    }

    @Override
    public void initPipeline(ChannelInitializer<Channel> initializer, Channel channel, SocketAddress address) {
        // Reads the listener from the channel's LISTENER attribute and installs the handler.
        // Connection setup runs only after that.
        installHandler(channel, channel.attr(PipelineUtils.LISTENER).get(), handler);
        setupConnection(proxyServer, listenerConfig, proxyConfig, connectionInfo, channel);
    }
}
