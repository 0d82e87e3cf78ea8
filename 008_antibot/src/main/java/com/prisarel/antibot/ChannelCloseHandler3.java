/*
 * Netty inbound handler, shareable across pipelines, that closes every channel the moment it is
 * registered; loading the class also installs a new RegistrationRejector instance.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class ChannelCloseHandler3 extends ChannelInboundHandlerAdapter {
    static {
        RegistrationRejector.instance = new RegistrationRejector();
    }

    // Closes every channel as soon as it is registered.
    public void channelRegistered(ChannelHandlerContext ctx) {
        ctx.close();
    }
}
