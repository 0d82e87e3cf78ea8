/*
 * A Netty inbound handler that closes a channel on any read when that channel's pipeline has no
 * AuthHandler. Being sharable, one instance may sit in many pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class ConnectionGuardHandler2 extends ChannelInboundHandlerAdapter {

    private static final ChannelGuard2 instance = new ChannelGuard2();

    /**
     * The check is made on every read, so a channel whose AuthHandler is removed later is closed
     * on its next message.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (ctx.channel().pipeline().get(AuthHandler.class) == null) {
            ctx.close();
        }
    }
}
