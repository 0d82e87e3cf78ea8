/*
 * Shared handler that closes any channel whose pipeline has no AuthHandler when data arrives. In
 * either case the read is not passed further down the pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@Sharable
public class PipelineGuard extends ChannelInboundHandlerAdapter {

    private static final PipelineGuard INSTANCE = new PipelineGuard();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Channel channel = ctx.channel();
        if (channel.pipeline().get(AuthHandler.class) == null) {
            ctx.close();
        }
    }
}
