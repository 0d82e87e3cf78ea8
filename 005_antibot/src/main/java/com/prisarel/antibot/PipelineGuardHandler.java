/*
 * Closes any connection whose pipeline has no ChannelTrafficHandler at the moment a message
 * arrives.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class PipelineGuardHandler extends ChannelInboundHandlerAdapter {

    /**
     * One stateless instance can sit in many pipelines, which Sharable permits.
     */
    static final PipelineGuardHandler INSTANCE = new PipelineGuardHandler();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Close connections whose pipeline lacks the traffic handler.
        if (ctx.channel().pipeline().get(ChannelTrafficHandler.class) == null) {
            ctx.close();
        }
    }
}
