package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

/**
 * Netty channel initializer that appends the plugin's playerInitializer to each new channel's
 * pipeline. The handler array's size and slot come from static fields set at class load. The
 * handler field must be assigned before any channel is initialized, or initChannel throws a
 * NullPointerException.
 */
class PipelineInitializer2 extends ChannelInitializer<Channel> {
    private static int singleSize;
    private static int zeroIndex;

    AntiBotPlugin handler;

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandler[] handlers = new ChannelHandler[singleSize];
        handlers[zeroIndex] = this.handler.playerInitializer;
        pipeline.addLast(handlers);
    }

    static {
        singleSize = Integer.reverse(Integer.MIN_VALUE);
        zeroIndex = Integer.reverse(0);
    }

}
