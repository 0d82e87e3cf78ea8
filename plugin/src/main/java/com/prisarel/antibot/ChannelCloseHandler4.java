/*
 * Closes each channel as soon as it registers. Because the class is Sharable, one instance can sit
 * in many pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class ChannelCloseHandler4 extends ChannelInboundHandlerAdapter {

    private static final RegistrationRejector instance = new RegistrationRejector();

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        // super is not called, so later handlers never see the registration event.
        ctx.close();
    }
}
