/*
 * Netty inbound handler that one instance can serve on many channels; on each read it closes the
 * channel when its pipeline holds no AuthHandler, and it does not forward the message.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class ChannelGuard3 extends ChannelInboundHandlerAdapter {

    private static final ChannelGuard2 token;

    static {
        token = new ChannelGuard2();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (ctx.channel().pipeline().get(AuthHandler.class) == null) {
            ctx.close();
        }
    }
}
