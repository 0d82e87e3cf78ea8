/*
 * Closes each Netty channel the moment it is registered with an event loop; the single stateless
 * INSTANCE can be shared across pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@Sharable
public class ChannelCloseHandler extends ChannelInboundHandlerAdapter {
    static final ChannelCloseHandler INSTANCE = new ChannelCloseHandler();

    public void channelRegistered(ChannelHandlerContext context) {
        context.close();
    }
}
