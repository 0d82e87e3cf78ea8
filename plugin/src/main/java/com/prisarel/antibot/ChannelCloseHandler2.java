/*
 * Netty handler that closes each channel as soon as it is registered with its event loop.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * It holds no per-channel state, so one instance can be added to many pipelines.
 */
@ChannelHandler.Sharable
public class ChannelCloseHandler2 extends ChannelInboundHandlerAdapter {
    private static final RegistrationRejector INSTANCE = new RegistrationRejector();

    /**
     * Does not call super, so the registered event is not passed on to later handlers.
     */
    public void channelRegistered(ChannelHandlerContext channelHandlerContext) {
        channelHandlerContext.close();
    }
}
