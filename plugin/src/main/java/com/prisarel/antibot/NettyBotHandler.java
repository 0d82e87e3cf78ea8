/*
 * Netty inbound handler marked Sharable, so its single static instance may sit in many pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class NettyBotHandler extends ChannelInboundHandlerAdapter {

    private static final NettyBotHandler INSTANCE = new NettyBotHandler();

}
