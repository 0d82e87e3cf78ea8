/*
 * Netty handler that closes every channel as soon as it is registered with an event loop.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Marked sharable so one stateless instance can sit in many pipelines at once.
 */
@ChannelHandler.Sharable
public class ChannelConnectionCloser extends ChannelInboundHandlerAdapter {
    private static final ChannelConnectionCloser instance = new ChannelConnectionCloser();

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        ctx.close();
    }
}
