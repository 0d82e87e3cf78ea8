package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class PipelineInitializer3 extends ChannelInitializer<Channel> {

    private static final int handlerCount = Integer.reverse(Integer.MIN_VALUE);
    private static final int handlerIndex = Integer.reverse(0);
    NettyChannelInjector owner;

    @Override
    protected void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandler[] handlers = new ChannelHandler[handlerCount];
        handlers[handlerIndex] = this.owner.playerInitializer;
        pipeline.addLast(handlers);
    }
}
