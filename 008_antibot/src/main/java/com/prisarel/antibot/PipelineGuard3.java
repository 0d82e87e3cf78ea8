/*
 * Netty inbound handler that closes a channel on any read while its pipeline holds no AuthHandler.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class PipelineGuard3 extends ChannelInboundHandlerAdapter {
    private static final ChannelGuard2 INSTANCE = new ChannelGuard2();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The message is not passed on to the next handler in either branch.
        if (ctx.channel().pipeline().get(AuthHandler.class) == null) {
            ctx.close();
        }
    }
}
