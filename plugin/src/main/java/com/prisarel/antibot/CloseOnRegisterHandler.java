/*
 * Netty inbound handler that closes every channel the moment it is registered with its event loop.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Sharable is allowed because the handler keeps no per-channel state, so one instance can sit in
 * many pipelines.
 */
@ChannelHandler.Sharable
public class CloseOnRegisterHandler extends ChannelInboundHandlerAdapter {

    private static RegistrationRejector instance =
            new RegistrationRejector();

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        ctx.close();
    }
}
