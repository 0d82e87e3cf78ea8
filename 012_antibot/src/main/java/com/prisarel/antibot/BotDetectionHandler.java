/*
 * Closes any channel whose pipeline has no TrafficCounterHandler, using one shared handler
 * instance.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class BotDetectionHandler extends ChannelInboundHandlerAdapter {

    static final BotDetectionHandler INSTANCE = new BotDetectionHandler();

    /**
     * Does not call fireChannelRead, so no read goes past this handler.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        TrafficCounterHandler trafficCounter =
                ctx.channel().pipeline()
                .get(TrafficCounterHandler.class);

        if (trafficCounter == null) ctx.close();
    }
}
