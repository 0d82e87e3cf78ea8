/*
 * A stateless Netty handler that closes each channel as soon as it is registered.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class ChannelCloser extends ChannelInboundHandlerAdapter {

    /**
     * One shared instance serves every pipeline.
     */
    static final ChannelCloser INSTANCE = new ChannelCloser();

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        ctx.close();
    }

}
