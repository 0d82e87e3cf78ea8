/*
 * A shareable Netty inbound handler that closes any channel whose pipeline holds no AuthHandler
 * once data is read.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class PipelineGuardHandler2 extends ChannelInboundHandlerAdapter {

    private static final ChannelGuard2 instance = new ChannelGuard2();

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object o) {
        // The read is never passed to the next handler, whether or not the channel stays open.
        if (channelHandlerContext.channel().pipeline().get(AuthHandler.class) == null) {
            channelHandlerContext.close();
        }
    }
}
