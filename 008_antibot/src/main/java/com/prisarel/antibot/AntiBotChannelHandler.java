/*
 * A sharable Netty inbound handler, so one instance may sit in many pipelines; every use shares
 * one static ChannelGuard2.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class AntiBotChannelHandler extends ChannelInboundHandlerAdapter {

    private static final ChannelGuard2 guard = new ChannelGuard2();
}
