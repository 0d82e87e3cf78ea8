/*
 * Netty inbound handler that closes every channel as soon as it is registered, so nothing from
 * that channel is read.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Sharable, so one instance may sit in many pipelines; the handler keeps no per-channel state.
 */
@ChannelHandler.Sharable
public class ConnectionGuardHandler extends ChannelInboundHandlerAdapter {
    private static RegistrationRejector rejector = new RegistrationRejector();

    @Override
    public void channelRegistered(ChannelHandlerContext context) {
        context.close();
    }
}
