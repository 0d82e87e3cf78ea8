/*
 * Closes, on any inbound read, a channel whose pipeline holds no NetworkTrafficHandler.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

/**
 * Keeps no per-channel state, so the single INSTANCE may be added to every pipeline.
 */
@Sharable
public class ChannelGuard extends ChannelInboundHandlerAdapter {

    final static ChannelGuard INSTANCE = new ChannelGuard();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ChannelPipeline pipeline = ctx.channel().pipeline();
        if (pipeline.get(NetworkTrafficHandler.class) == null) {
            ctx.close();
        }
    }
}
