/*
 * Closes the connection on any inbound read while the pipeline lacks a PacketByteCounterHandler,
 * using one instance shared across pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class ChannelGuard
extends ChannelInboundHandlerAdapter {
    static final ChannelGuard INSTANCE = new ChannelGuard();

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object object) {
        // Checked on every read, so removing the counter later still leads to a close.
        if (channelHandlerContext.channel().pipeline().get(PacketByteCounterHandler.class) == null) {
            channelHandlerContext.close();
        }
    }
}
