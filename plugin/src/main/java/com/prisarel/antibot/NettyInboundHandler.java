/*
 * A shareable Netty inbound adapter with no overrides, so the adapter passes each event to the
 * next handler.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class NettyInboundHandler extends ChannelInboundHandlerAdapter {

    private static RegistrationRejector cachedHandler;
}
