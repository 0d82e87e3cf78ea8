/*
 * Netty inbound handler that closes any channel whose pipeline lacks an AuthHandler when data is
 * read; loading the class creates the shared ChannelGuard2 instance.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

/**
 * Marked Sharable, so one instance may sit in many pipelines; it keeps no per-channel state.
 */
@ChannelHandler.Sharable
public class ProbeCloseHandler extends ChannelInboundHandlerAdapter {

    static {
        ChannelGuard2.instance = new ChannelGuard2();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Channel channel = ctx.channel();
        ChannelPipeline pipeline = channel.pipeline();
        // Drop connections whose pipeline has no auth handler installed
        if (pipeline.get(AuthHandler.class) == null) {
            ctx.close();
        }
    }
}
