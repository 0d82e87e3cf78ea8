/*
 * A sharable Netty inbound handler that closes each channel as soon as it is registered, so
 * nothing is read from it. The static block creates one shared RegistrationRejector instance on
 * class load.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@Sharable
public class ConnectionRejecter extends ChannelInboundHandlerAdapter {
    private static RegistrationRejector instance;

    static {
        RegistrationRejector.instance = new RegistrationRejector();
    }

    // closes every channel as soon as it is registered
    public void channelRegistered(ChannelHandlerContext context) {
        context.close();
    }
}
