/*
 * Netty inbound handler that, on each inbound read, checks whether the channel's pipeline contains
 * an AuthHandler; it holds no per-channel state, which is what lets @Sharable put one instance in
 * many pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

@Sharable
public class BotFilterHandler extends ChannelInboundHandlerAdapter {

    private static final ChannelGuard2 INSTANCE = new ChannelGuard2();

    public BotFilterHandler() {
    }

    // Closes any connection whose pipeline has no AuthHandler.
    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) {
        Channel channel = channelHandlerContext.channel();
        ChannelPipeline pipeline = channel.pipeline();
        // The lookup is by class and gives null when this channel's pipeline has no such handler.
        AuthHandler authHandler = pipeline.get(AuthHandler.class);

        if (authHandler == null) {
            channelHandlerContext.close();
        }
    }

}
