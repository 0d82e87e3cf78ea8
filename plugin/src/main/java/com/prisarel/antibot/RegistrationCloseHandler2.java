package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class RegistrationCloseHandler2 extends ChannelInboundHandlerAdapter {
    private static final RegistrationRejector INSTANCE = new RegistrationRejector();

    public void channelRegistered(ChannelHandlerContext ctx) {
        ctx.close();
    }
}
