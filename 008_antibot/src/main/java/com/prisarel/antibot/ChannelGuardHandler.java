/*
 * A Netty inbound handler, marked sharable so one instance can sit in many pipelines, that closes
 * a channel on read when its pipeline holds no AuthHandler.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class ChannelGuardHandler extends ChannelInboundHandlerAdapter {

    private static final ChannelGuard2 instance;

    static { instance = new ChannelGuard2(); }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)  {
        // The lookup is by class and runs on every read; when an AuthHandler is present nothing
        // happens here and msg is not passed on.
        if (ctx.channel().pipeline().get(AuthHandler.class)  == null) {
            ctx.close();
        }
    }

}
