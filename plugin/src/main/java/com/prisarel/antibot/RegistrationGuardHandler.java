/*
 * Because it is marked Sharable and keeps no per-channel state, the single static instance can be
 * added to many pipelines at once.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Closes the channel as soon as it is registered.
 */
@ChannelHandler.Sharable
public class RegistrationGuardHandler extends ChannelInboundHandlerAdapter {

    private static final RegistrationGuardHandler instance = new RegistrationGuardHandler();

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        // fireChannelRegistered is not called, so later handlers never see the registration.
        ctx.close();
    }
}
