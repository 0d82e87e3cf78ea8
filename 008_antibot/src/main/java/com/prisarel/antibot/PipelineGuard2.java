/*
 * Inbound handler that closes a channel when a message is read and the pipeline holds no
 * AuthHandler.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Sharable lets one instance sit in many pipelines; it keeps no per-channel state.
 */
@ChannelHandler.Sharable
public class PipelineGuard2 extends ChannelInboundHandlerAdapter {

    private static final ChannelGuard2 sharedInstance;

    static {
        sharedInstance = new ChannelGuard2();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The check runs on every read, so the handler reacts even if an AuthHandler is removed
        // later.
        if (ctx.channel().pipeline().get(AuthHandler.class) == null) {
            ctx.close();
        }
    }

}
