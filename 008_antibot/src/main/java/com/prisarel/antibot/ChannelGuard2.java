/*
 * Shared Netty inbound handler that closes a channel on read when its pipeline holds no
 * AuthHandler.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class ChannelGuard2 extends ChannelInboundHandlerAdapter {

    static final ChannelGuard2 instance = new ChannelGuard2();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        var pipeline = ctx.channel().pipeline();
        // The check runs on every read, so a pipeline that loses AuthHandler later is also closed.
        if (pipeline.get(AuthHandler.class) == null) {
            ctx.close();
        }
    }
}
