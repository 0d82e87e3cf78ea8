package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

// Closes every channel as soon as it is registered
@Sharable
public class ChannelRejector extends ChannelInboundHandlerAdapter {
    static final ChannelRejector instance = new ChannelRejector();

    @Override
    public void channelRegistered(ChannelHandlerContext context) {
        context.close();
    }
}
