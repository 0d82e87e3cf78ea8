/*
 * Netty inbound handler that ends each connection at registration. It keeps no per-channel state,
 * so the single shared instance can sit in many pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Closes every channel as soon as it is registered.
 */
@Sharable
public class RegistrationRejector extends ChannelInboundHandlerAdapter {

    static final RegistrationRejector instance = new RegistrationRejector();

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        ctx.close();
    }

}
