/*
 * Closes each channel as soon as it is registered with an event loop. It holds no state, so one
 * instance can be shared across pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class RegistrationCloseHandler3 extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        ctx.close();
    }
}
