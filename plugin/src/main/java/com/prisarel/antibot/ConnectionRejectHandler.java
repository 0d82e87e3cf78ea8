/*
 * Netty inbound handler that closes each channel at registration, before any read reaches later
 * handlers in the pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Sharable, so a single instance can be added to every pipeline; it stores nothing per channel.
 */
@ChannelHandler.Sharable
public class ConnectionRejectHandler extends ChannelInboundHandlerAdapter {
    private static final RegistrationRejector rejector = new RegistrationRejector();

    @Override
    public void channelRegistered(ChannelHandlerContext context) {
        context.close();
    }
}
