/*
 * Netty inbound handler that closes each channel as soon as it is registered and never passes the
 * registration event on to later handlers.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * One instance may sit in many pipelines, since the handler keeps no per-channel state.
 */
@ChannelHandler.Sharable
public class ChannelCloseHandler extends ChannelInboundHandlerAdapter {

    private static final RegistrationRejector INSTANCE = new RegistrationRejector();

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        ctx.close();
    }
}
